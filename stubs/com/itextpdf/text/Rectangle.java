// Stand-in: the iText 5 API surface this app uses, handed on to OpenPDF (com.lowagie.text).
package com.itextpdf.text;

/** Border constants (LEFT, RIGHT, BOTTOM, NO_BORDER) and the getters are OpenPDF's, inherited. */
public class Rectangle extends com.lowagie.text.Rectangle {

    public Rectangle(float llx, float lly, float urx, float ury) {
        super(llx, lly, urx, ury);
    }

    /** Copies a rectangle that OpenPDF returns (see PdfWriter.getBoxSize). */
    public Rectangle(com.lowagie.text.Rectangle rect) {
        super(rect);
    }
}
