package utils

import android.view.ViewGroup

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
}
