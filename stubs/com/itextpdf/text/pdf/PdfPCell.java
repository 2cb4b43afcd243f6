// Stand-in: the iText 5 API surface this app uses, handed on to OpenPDF (com.lowagie.text).
package com.itextpdf.text.pdf;

import com.itextpdf.text.Phrase;

/** The border, alignment and padding setters are OpenPDF's, inherited. */
public class PdfPCell extends com.lowagie.text.pdf.PdfPCell {

    /**
     * The only constructor; iText has more.
     */
    public PdfPCell(Phrase phrase) {
        super(phrase);
    }
}
