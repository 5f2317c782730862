// Stand-in for the iText 7 PDF library (not usable here), for the document viewer's watermark:
// how text is aligned.
package com.itextpdf.layout.properties

enum class TextAlignment { LEFT, CENTER, RIGHT }

enum class VerticalAlignment { TOP, MIDDLE, BOTTOM }
