/*
 * Builds a focusable popup from a layout and, once at construction, wires every leaf view that has
 * an id to close the popup and report that id; any close also reports a dismiss. show converts its
 * dp offsets to pixels.
 */
package de

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

/**
 * A popup that shows a layout under an anchor view. A tap on any view of the layout that has an id
 * closes it and reports that id; closing it in any way reports a dismiss.
 */
class LayoutPopupWindow(layoutRes: Int, private val anchor: View, private val listener: PopupListener) {
    private val popupWindow: PopupWindow

    interface PopupListener {
        fun onDismiss()
        fun onClick(id: Int)
    }

    init {
        val content = LayoutInflater.from(anchor.context).inflate(layoutRes, null)
        listenToClicks(content)
        popupWindow = PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popupWindow.isOutsideTouchable = true
        popupWindow.setOnDismissListener { listener.onDismiss() }
    }

    /**
     * A ViewGroup never gets a listener itself, even when it has an id.
     */
    private fun listenToClicks(view: View) {
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) listenToClicks(view.getChildAt(i))
        } else if (view.id != View.NO_ID) {
            // popupWindow is read only at tap time, after init has assigned it.
            view.setOnClickListener {
                popupWindow.dismiss()
                listener.onClick(view.id)
            }
        }
    }

    /** Shows the popup below the anchor, moved [xOffsetDp] to the left and [yOffsetDp] down. */
    fun show(xOffsetDp: Float, yOffsetDp: Float) {
        val density = anchor.resources.displayMetrics.density
        // At density 2, offsets of 8 and 4 dp give -16 and 8 px.
        popupWindow.showAsDropDown(anchor, -(xOffsetDp * density).toInt(), (yOffsetDp * density).toInt())
    }
}
