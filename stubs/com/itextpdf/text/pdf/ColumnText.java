// Stand-in: the iText 5 API surface this app uses, handed on to OpenPDF (com.lowagie.text).
package com.itextpdf.text.pdf;

import com.itextpdf.text.Phrase;

public final class ColumnText {

    /**
     * Not instantiable, unlike iText 5's ColumnText(canvas).
     */
    private ColumnText() {
    }

    public static void showTextAligned(PdfContentByte canvas, int alignment, Phrase phrase,
            float x, float y, float rotation) {
        com.lowagie.text.pdf.ColumnText.showTextAligned(canvas, alignment, phrase, x, y, rotation);
    }
}
