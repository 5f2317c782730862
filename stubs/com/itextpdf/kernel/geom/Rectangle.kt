// Stand-in for the iText 7 PDF library (not usable here), for the document viewer's watermark:
// a page's size in points.
package com.itextpdf.kernel.geom

class Rectangle(val width: Float, val height: Float)
