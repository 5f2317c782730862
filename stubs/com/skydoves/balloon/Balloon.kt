// Stand-in for the skydoves Balloon tooltip library, which no registry here serves: a popup with a
// text and (when given) a button, shown under an anchor view; its Builder keeps only the text.
package com.skydoves.balloon

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

class Balloon(context: Context, text: CharSequence, buttonText: CharSequence?, onButtonClick: (Balloon) -> Unit) {
    private val popup: PopupWindow

    init {
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF263238.toInt())
            setPadding(24, 16, 24, 16)
            addView(TextView(context).apply {
                this.text = text
                setTextColor(0xFFFFFFFF.toInt())
            })
            if (buttonText != null) addView(Button(context).apply {
                this.text = buttonText
                setOnClickListener { onButtonClick(this@Balloon) }
            })
        }
        popup = PopupWindow(content, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true)
    }

    val isShowing get() = popup.isShowing

    fun showAlignBottom(anchor: View, xOff: Int = 0, yOff: Int = 0) = popup.showAsDropDown(anchor, xOff, yOff)

    fun dismiss() = popup.dismiss()

    fun dismissWithDelay(delay: Long) = popup.contentView.postDelayed({ popup.dismiss() }, delay)

    /** The library's builder; the stand-in keeps only the text, its look is the popup's own. */
    class Builder(private val context: Context) {
        private var text: CharSequence = ""

        fun setText(text: CharSequence) = apply { this.text = text }
        fun setWidthRatio(ratio: Float) = this
        fun setCornerRadius(radius: Float) = this
        fun setTextSize(size: Float) = this
        fun setPaddingVertical(padding: Int) = this
        fun setPaddingHorizontal(padding: Int) = this
        fun setMarginHorizontal(margin: Int) = this
        // No arrow is ever drawn, so these arrow settings change nothing, while the library draws
        // an arrow by default.
        fun setArrowPositionRules(rules: ArrowPositionRules) = this
        fun setIsVisibleArrow(visible: Boolean) = this
        fun setTextGravity(gravity: Int) = this
        fun setArrowOrientation(orientation: ArrowOrientation) = this
        fun setBackgroundColorResource(color: Int) = this
        fun setTextColorResource(color: Int) = this
        fun setBalloonAnimation(animation: BalloonAnimation) = this
        // The owner is ignored, so the popup is not dismissed when the owner is destroyed, as the
        // library's balloon would be.
        fun setLifecycleOwner(owner: androidx.lifecycle.LifecycleOwner?) = this
        fun build() = Balloon(context, text, null) {}
    }
}

enum class ArrowPositionRules { ALIGN_BALLOON, ALIGN_ANCHOR }

enum class ArrowOrientation { BOTTOM, TOP, START, END }

enum class BalloonAnimation { NONE, ELASTIC, FADE, CIRCULAR, OVERSHOOT }
