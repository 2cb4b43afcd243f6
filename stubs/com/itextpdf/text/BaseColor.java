// Stand-in: the iText 5 API surface this app uses, handed on to OpenPDF (com.lowagie.text).
package com.itextpdf.text;

public class BaseColor extends java.awt.Color {

    public static final BaseColor BLUE = new BaseColor(0, 0, 255);
    public static final BaseColor BLACK = new BaseColor(0, 0, 0);
    public static final BaseColor LIGHT_GRAY = new BaseColor(192, 192, 192);

    /**
     * Private, unlike iText 5's public constructor.
     */
    private BaseColor(int red, int green, int blue) {
        super(red, green, blue);
    }
}
