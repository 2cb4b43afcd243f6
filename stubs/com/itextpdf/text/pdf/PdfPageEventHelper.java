// Stand-in: the iText 5 API surface this app uses, handed on to OpenPDF (com.lowagie.text).
package com.itextpdf.text.pdf;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;

/**
 * OpenPDF calls the page events with its own writer and its internal document; they are handed
 * on to the overloads below with the adapter's writer and the app's Document it keeps.
 */
public class PdfPageEventHelper extends com.lowagie.text.pdf.PdfPageEventHelper {

    /**
     * Only these four events get iText-style overloads; unlike iText 5, onCloseDocument,
     * onParagraph, onSection and the rest keep OpenPDF's signatures.
     */
    public void onOpenDocument(PdfWriter writer, Document document) {
    }

    public void onStartPage(PdfWriter writer, Document document) {
    }

    public void onEndPage(PdfWriter writer, Document document) {
    }

    public void onChapter(PdfWriter writer, Document document, float paragraphPosition,
            Paragraph title) {
    }

    @Override
    public final void onOpenDocument(com.lowagie.text.pdf.PdfWriter writer,
            com.lowagie.text.Document document) {
        PdfWriter w = (PdfWriter) writer;
        onOpenDocument(w, w.appDocument);
    }

    @Override
    public final void onStartPage(com.lowagie.text.pdf.PdfWriter writer,
            com.lowagie.text.Document document) {
        PdfWriter w = (PdfWriter) writer;
        onStartPage(w, w.appDocument);
    }

    @Override
    public final void onEndPage(com.lowagie.text.pdf.PdfWriter writer,
            com.lowagie.text.Document document) {
        PdfWriter w = (PdfWriter) writer;
        onEndPage(w, w.appDocument);
    }

    @Override
    public final void onChapter(com.lowagie.text.pdf.PdfWriter writer,
            com.lowagie.text.Document document, float paragraphPosition,
            com.lowagie.text.Paragraph title) {
        PdfWriter w = (PdfWriter) writer;
        onChapter(w, w.appDocument, paragraphPosition, title == null ? null : new Paragraph(title));
    }
}
