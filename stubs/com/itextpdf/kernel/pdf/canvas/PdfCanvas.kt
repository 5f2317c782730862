// Stand-in for the iText 7 PDF library (not usable here), for the document viewer's watermark:
// the drawing surface of a page.
package com.itextpdf.kernel.pdf.canvas

import com.itextpdf.kernel.pdf.PdfPage

class PdfCanvas(val page: PdfPage)
