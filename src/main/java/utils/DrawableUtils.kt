/*
 * Loads drawables and mutates each one, so tinting one copy leaves other users of the same
 * resource unchanged.
 */
package utils

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/** The app's drawables, mutable so a screen can tint its own copy. */
object DrawableUtils {
    @JvmStatic
    fun getDrawable(resId: Int, context: Context): Drawable? = ContextCompat.getDrawable(context, resId)?.mutate()
}
