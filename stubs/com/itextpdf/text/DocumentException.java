// Stand-in: the iText 5 API surface this app uses, handed on to OpenPDF (com.lowagie.text).
package com.itextpdf.text;

/** Unchecked, like OpenPDF's; adapter methods translate OpenPDF's exception into this one. */
public class DocumentException extends com.lowagie.text.DocumentException {

    /**
     * The only constructor; iText 5 has others.
     */
    public DocumentException(com.lowagie.text.DocumentException cause) {
        super(cause.getMessage());
        initCause(cause);
    }
}
