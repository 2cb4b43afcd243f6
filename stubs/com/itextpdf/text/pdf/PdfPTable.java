// Stand-in: the iText 5 API surface this app uses, handed on to OpenPDF (com.lowagie.text).
package com.itextpdf.text.pdf;

import com.itextpdf.text.DocumentException;

/** setWidthPercentage, addCell and setSpacingAfter are OpenPDF's, inherited. */
public class PdfPTable extends com.lowagie.text.pdf.PdfPTable {

    /**
     * The only constructor; iText 5 also takes width arrays.
     */
    public PdfPTable(int numColumns) {
        super(numColumns);
    }

    /** OpenPDF's DocumentException (wrong number of widths) is rethrown as the adapter's. */
    @Override
    public void setWidths(float[] relativeWidths) throws DocumentException {
        try {
            super.setWidths(relativeWidths);
        } catch (com.lowagie.text.DocumentException e) {
            throw new DocumentException(e);
        }
    }
}
