// Stand-in: the iText 5 API surface this app uses, handed on to OpenPDF (com.lowagie.text).
package com.itextpdf.text.pdf;

import com.itextpdf.text.Document;
import com.itextpdf.text.Rectangle;
import com.lowagie.text.pdf.PdfDocument;
import java.io.OutputStream;

/** setBoxSize and setPageEvent are OpenPDF's, inherited (they take the adapter's types). */
public class PdfWriter extends com.lowagie.text.pdf.PdfWriter {

    /** The app's Document, handed to the page events instead of OpenPDF's internal one. */
    final Document appDocument;

    /**
     * Private, where iText 5's constructor is protected.
     */
    private PdfWriter(PdfDocument pdf, OutputStream os, Document appDocument) {
        super(pdf, os);
        this.appDocument = appDocument;
        directContent = new PdfContentByte(this);
    }

    /** Does what OpenPDF's getInstance does, with this adapter's writer. */
    public static PdfWriter getInstance(Document document, OutputStream os) {
        // Declares no DocumentException, unlike iText 5's getInstance.
        PdfDocument pdf = new PdfDocument();
        pdf.setTextRenderingOptions(document.getTextRenderingOptions());
        document.addDocListener(pdf);
        PdfWriter writer = new PdfWriter(pdf, os, document);
        pdf.addWriter(writer);
        return writer;
    }

    @Override
    public PdfContentByte getDirectContent() {
        return (PdfContentByte) super.getDirectContent();
    }

    @Override
    public Rectangle getBoxSize(String boxName) {
        com.lowagie.text.Rectangle box = super.getBoxSize(boxName);
        return box == null ? null : new Rectangle(box);
    }
}
