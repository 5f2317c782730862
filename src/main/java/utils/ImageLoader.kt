package utils

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.ImageView

object ImageLoader {
    /** Enables or disables a view group and every view in it. */
    @JvmStatic
    fun setTouchEnabled(group: ViewGroup, enabled: Boolean) {
        group.isEnabled = enabled
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is ViewGroup) setTouchEnabled(child, enabled) else child.isEnabled = enabled
        }
    }

    // ---- batch details ----
    /**
     * Shows the placeholder in the view. Images at a URL need an image loading library, which the
     * build does not have, so the placeholder stands for them too.
     */
    @JvmStatic
    fun load(view: ImageView, url: String?, placeholder: Drawable?) {
        view.setImageDrawable(placeholder)
    }

    /** A round patch of the colour (#rrggbb) that stands for a person's picture. */
    @JvmStatic
    fun getPlaceholder(name: String?, color: String): Drawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(Color.parseColor(color))
        setSize(96, 96)
    }
}
