// Stand-in for the iText 7 PDF library (not usable here), for the document viewer's watermark:
// a document read from one file and written to another. The stand-in draws nothing: closing it
// writes the pages unchanged. Pages are counted by their page objects; each is A4.
package com.itextpdf.kernel.pdf

import com.itextpdf.kernel.geom.Rectangle
import java.io.File

class PdfReader(val file: File)

class PdfWriter(val file: File)

class PdfPage(val pageSize: Rectangle)

class PdfDocument(private val reader: PdfReader, private val writer: PdfWriter) {
    private val bytes = reader.file.readBytes()

    val numberOfPages: Int =
        Regex("/Type\\s*/Page(?![s\\w])").findAll(String(bytes, Charsets.ISO_8859_1)).count()

    fun getPage(pageNumber: Int) = PdfPage(Rectangle(595f, 842f))

    fun close() {
        writer.file.writeBytes(bytes)
    }
}
