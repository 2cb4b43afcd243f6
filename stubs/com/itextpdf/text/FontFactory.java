// Stand-in: the iText 5 API surface this app uses, handed on to OpenPDF (com.lowagie.text).
package com.itextpdf.text;

public final class FontFactory {

    private FontFactory() {
    }

    /**
     * A single overload; iText 5 has many.
     */
    public static Font getFont(String fontname, float size, int style, BaseColor color) {
        return new Font(com.lowagie.text.FontFactory.getFont(fontname, size, style, color));
    }
}
