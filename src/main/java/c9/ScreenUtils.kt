/*
 * Each call reads the configuration as it is at that moment.
 */
package c9

import android.content.res.Configuration
import android.content.res.Resources

/** The screen's shape as the live room lays itself out for it. */
object ScreenUtils {
    @JvmStatic
    fun isLandscape(resources: Resources) = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /** A screen at least 600 dp wide on its short side. */
    @JvmStatic
    fun isTablet(resources: Resources) = resources.configuration.smallestScreenWidthDp >= 600
}
