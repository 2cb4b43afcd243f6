// Stand-in: the iText 5 API surface this app uses, handed on to OpenPDF (com.lowagie.text).
package com.itextpdf.text;

/** The style constants (NORMAL, BOLD, ITALIC, BOLDITALIC) are OpenPDF's, inherited. */
public class Font extends com.lowagie.text.Font {

    /**
     * Two families only; iText 5 also has COURIER, TIMES_ROMAN, SYMBOL and ZAPFDINGBATS.
     */
    public enum FontFamily {
        UNDEFINED(com.lowagie.text.Font.UNDEFINED),
        HELVETICA(com.lowagie.text.Font.HELVETICA);

        final int code;

        FontFamily(int code) {
            this.code = code;
        }
    }

    public Font(FontFamily family, float size, int style) {
        this(family, size, style, null);
    }

    public Font(FontFamily family, float size, int style, BaseColor color) {
        super(family.code, size, style, color);
    }

    /** Copies a font that OpenPDF made (see FontFactory). */
    Font(com.lowagie.text.Font font) {
        super(font);
    }
}
