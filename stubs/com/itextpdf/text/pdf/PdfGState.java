// Stand-in: the iText 5 API surface this app uses, handed on to OpenPDF (com.lowagie.text).
package com.itextpdf.text.pdf;

/** setFillOpacity is OpenPDF's, inherited. */
public class PdfGState extends com.lowagie.text.pdf.PdfGState {
}
