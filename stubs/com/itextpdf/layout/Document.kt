// Stand-in for the iText 7 PDF library (not usable here), for the document viewer's watermark:
// the layout document; text placed on it is not drawn.
package com.itextpdf.layout

import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.layout.element.Paragraph
import com.itextpdf.layout.properties.TextAlignment
import com.itextpdf.layout.properties.VerticalAlignment

class Document(val pdfDocument: PdfDocument) {
    fun showTextAligned(
        paragraph: Paragraph, x: Float, y: Float, pageNumber: Int,
        textAlign: TextAlignment, vertAlign: VerticalAlignment, radAngle: Float
    ) = this
}
