// Stand-in: the iText 5 API surface this app uses, handed on to OpenPDF (com.lowagie.text).
package com.itextpdf.text.pdf;

/** moveTo, lineTo, stroke, fill, saveState, restoreState and setGState are OpenPDF's, inherited. */
public class PdfContentByte extends com.lowagie.text.pdf.PdfContentByte {

    /**
     * Package-private; iText 5's is public.
     */
    PdfContentByte(com.lowagie.text.pdf.PdfWriter writer) {
        super(writer);
    }
}
