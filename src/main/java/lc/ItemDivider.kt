/*
 * Draws the divider along the bottom edge of each visible child, inset by the list's left and
 * right padding. It draws in onDrawOver, so the rows cannot cover it.
 */
package lc

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.RecyclerView

/** Draws the given drawable as a line under every row of a list. */
class ItemDivider(private val divider: Drawable) : RecyclerView.ItemDecoration() {
    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val top = child.bottom
            // The height is the drawable's intrinsic height but never less than 1px, so a drawable
            // with no intrinsic size still shows a line.
            divider.setBounds(parent.paddingLeft, top, parent.width - parent.paddingRight, top + divider.intrinsicHeight.coerceAtLeast(1))
            divider.draw(c)
        }
    }
}
