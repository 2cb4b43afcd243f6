// Stand-in: the iText 5 API surface this app uses, handed on to OpenPDF (com.lowagie.text).
package com.itextpdf.text;

/**
 * Constants only; iText's interface declares methods.
 */
public interface Element {

    int ALIGN_LEFT = com.lowagie.text.Element.ALIGN_LEFT;
    int ALIGN_CENTER = com.lowagie.text.Element.ALIGN_CENTER;
    int ALIGN_RIGHT = com.lowagie.text.Element.ALIGN_RIGHT;
}
