/*
 * Converts density-independent sizes to pixels by passing them to ViewUtils.
 */
package utils

import jc.ViewUtils

/** Sizes on the screen. */
object DisplayUtils {
    @JvmStatic
    fun dpToPx(dp: Float) = ViewUtils.dpToPx(dp)
}
