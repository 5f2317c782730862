// Stand-in for the iText 7 PDF library (not usable here), for the document viewer's watermark:
// a paragraph of text with its font size, colour and opacity.
package com.itextpdf.layout.element

import com.itextpdf.kernel.colors.DeviceRgb

class Paragraph(val text: String) {
    private var size = 12f
    private var color: DeviceRgb? = null
    private var alpha = 1f

    fun setFontSize(size: Float) = apply { this.size = size }

    fun setFontColor(color: DeviceRgb) = apply { this.color = color }

    fun setOpacity(value: Float) = apply { alpha = value }
}
