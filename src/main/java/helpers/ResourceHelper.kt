/*
 * Hands a drawable id and a context to ContextCompat.getDrawable, which returns the drawable built
 * for that context's theme.
 */
package helpers

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

object ResourceHelper {
    fun getDrawable(id: Int, context: Context): Drawable? = ContextCompat.getDrawable(context, id)
}
