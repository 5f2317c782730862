/*
 * Picks a stable colour for each name and loads an image over an oval drawable of that colour.
 */
package util

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView
import utils.ImageLoader

/** A person's picture: the image at its URL over a round patch of a colour picked from the name. */
object ColorUtils {
    /**
     * There are six colours, and the index is the floorMod of the name's hash by 6. A negative
     * hash such as -7 still gives 5, and a null name is hashed as an empty string.
     */
    private val placeholderColors = intArrayOf(
        Color.parseColor("#5C6BC0"), Color.parseColor("#26A69A"), Color.parseColor("#EF6C00"),
        Color.parseColor("#AB47BC"), Color.parseColor("#8D6E63"), Color.parseColor("#EC407A")
    )

    /** The same name always gets the same colour. */
    @JvmStatic
    fun getPlaceholderColor(name: String?): Int = placeholderColors[Math.floorMod(name.orEmpty().hashCode(), placeholderColors.size)]

    @JvmStatic
    fun loadImage(view: ImageView, url: String?, placeholderColor: Int) {
        ImageLoader.loadImage(view, url, GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(placeholderColor)
        })
    }
}
