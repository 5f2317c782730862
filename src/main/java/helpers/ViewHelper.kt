/*
 * Hands a drawable id and an optional theme to ResourcesCompat.getDrawable, so callers need no
 * API-level branching of their own.
 */
package helpers

import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.core.content.res.ResourcesCompat

/** Reads drawables for views on every API level. */
object ViewHelper {
    @JvmStatic
    fun getDrawable(resources: Resources, @DrawableRes id: Int, theme: Resources.Theme?): Drawable? =
        ResourcesCompat.getDrawable(resources, id, theme)
}
