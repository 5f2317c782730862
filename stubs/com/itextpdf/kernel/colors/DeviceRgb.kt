// Stand-in for the iText 7 PDF library (not usable here), for the document viewer's watermark:
// a colour by its red, green and blue parts.
package com.itextpdf.kernel.colors

class DeviceRgb(val red: Int, val green: Int, val blue: Int)
