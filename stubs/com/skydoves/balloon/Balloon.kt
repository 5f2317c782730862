// Stand-in for the skydoves Balloon tooltip library, which no registry here serves: a popup with a
// text and a button, shown under an anchor view.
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
            addView(Button(context).apply {
                this.text = buttonText
                setOnClickListener { onButtonClick(this@Balloon) }
            })
        }
        popup = PopupWindow(content, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true)
    }

    val isShowing get() = popup.isShowing

    fun showAlignBottom(anchor: View, xOff: Int = 0, yOff: Int = 0) = popup.showAsDropDown(anchor, xOff, yOff)

    fun dismiss() = popup.dismiss()
}
