// Stand-in: the iText 5 API surface this app uses, handed on to OpenPDF (com.lowagie.text).
package com.itextpdf.text;

/** getContent() is OpenPDF's, inherited. */
public class Paragraph extends com.lowagie.text.Paragraph {

    /** Copies a title that OpenPDF hands to a page event (see PdfPageEventHelper.onChapter). */
    public Paragraph(com.lowagie.text.Phrase phrase) {
        // The sole constructor; iText 5 has many.
        super(phrase);
    }
}
