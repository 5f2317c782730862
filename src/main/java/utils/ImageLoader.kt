/*
 * Sets colours, tints, enabled state and images on views. Colours arrive as strings parsed by
 * Color.parseColor, and some methods have a fallback for missing or bad values. Images load
 * through Glide, or are drawn locally as an initials badge or an oval placeholder. Every method is
 * stateless and touches views, so it must run on the main thread.
 */
package utils

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import androidx.core.graphics.drawable.DrawableCompat
import android.graphics.drawable.GradientDrawable

object ImageLoader {
    /** Enables or disables a view group and every view in it. */
    @JvmStatic
    fun setTouchEnabled(group: ViewGroup, enabled: Boolean) {
        group.isEnabled = enabled
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            // Recurses into nested groups so every descendant is set, not only the direct
            // children; the group itself is set first.
            if (child is ViewGroup) setTouchEnabled(child, enabled) else child.isEnabled = enabled
        }
    }

    /** Text colour of a text view: the first colour normally, the second while pressed. */
    @JvmStatic
    fun setTextColors(view: TextView, color: String, pressedColor: String) {
        view.setTextColor(colorStates(color, pressedColor))
    }

    /** Colours a view: a text view's text, any other view's background. */
    @JvmStatic
    fun setViewColors(view: View, color: String, pressedColor: String) {
        if (view is TextView) setTextColors(view, color, pressedColor)
        else view.backgroundTintList = colorStates(color, pressedColor)
    }

    @JvmStatic
    fun setDrawableTint(drawable: Drawable?, color: Int) {
        // mutate keeps the tint from spreading to other drawables made from the same resource.
        if (drawable != null) DrawableCompat.setTint(DrawableCompat.wrap(drawable).mutate(), color)
    }

    /** The person's initials on a round badge of the app's colour. */
    @JvmStatic
    fun loadImageWithInitials(view: ImageView, url: String?, name: String?) {
        // Takes up to two initials from whitespace-separated words: "  sea blue sky" gives "SB". A
        // null or blank name gives a badge with no text.
        val initials = name.orEmpty().trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            .take(2).joinToString("") { it.first().uppercase() }
        // The bitmap is a fixed 96 by 96 pixels, whatever the view's size.
        val size = 96
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1E4D8C") }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        paint.color = Color.WHITE
        paint.textSize = size / 2.5f
        paint.textAlign = Paint.Align.CENTER
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the middle of the text sits on the centre.
        canvas.drawText(initials, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint)
        view.setImageBitmap(bitmap)
    }

    /**
     * The pressed state comes first because ColorStateList picks the first matching state set, and
     * the empty set matches every state.
     */
    private fun colorStates(color: String, pressedColor: String) = ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf()),
        intArrayOf(Color.parseColor(pressedColor), Color.parseColor(color))
    )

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
        // Only color is used; name is not read, and a bad colour string throws from parseColor.
        shape = GradientDrawable.OVAL
        setColor(Color.parseColor(color))
        setSize(96, 96)
    }

    // ---- all / archived batches ----
    /** A person's picture: the initials badge that stands for it. */
    @JvmStatic
    fun loadAvatar(view: ImageView, url: String?, name: String?) = loadImageWithInitials(view, url, name)

    /** Loads the image at the url into the view. */
    @JvmStatic
    fun loadImage(view: ImageView, url: String?) {
        // Glide.with(view) ties the request to the lifecycle the view belongs to.
        com.bumptech.glide.Glide.with(view).load(url).into(view)
    }

    // ---- document viewer ----
    /** Loads the image at the URL into the view, with the placeholder until it arrives. */
    @JvmStatic
    fun loadImage(view: ImageView?, url: String?, placeholder: Drawable?) {
        if (view == null) return
        Glide.with(view).load(url).placeholder(placeholder).into(view)
    }

    // ---- full-screen promo ----
    /** The image at the URL, with the placeholder shown until it arrives or if it can't be had. */
    @JvmStatic
    fun loadImage(view: ImageView, url: String?, placeholder: Int) {
        // The same resource also serves as the error drawable, so a failed load leaves the
        // placeholder showing.
        Glide.with(view).load(url).placeholder(placeholder).error(placeholder).into(view)
    }

    // ---- coupons ----
    /** Text colour from a server colour ("#RRGGBB"); the default when it has none. */
    @JvmStatic
    fun setTextColor(view: TextView, color: String?, defaultColor: String) {
        // Only null or empty falls back. A malformed colour still throws from parseColor, unlike
        // the Int overload.
        view.setTextColor(Color.parseColor(if (color.isNullOrEmpty()) defaultColor else color))
    }

    // ---- profiles ----
    /** The server's colour ("#RRGGBB") for the text, or the fallback when it has none or a bad one. */
    @JvmStatic
    fun setTextColor(view: TextView, color: String?, fallback: Int) {
        view.setTextColor(parseColor(color, fallback))
    }

    /** The drawable tinted in the server's colour (or the fallback) as the view's background. */
    @JvmStatic
    fun setBackgroundTint(drawable: Drawable?, view: View?, color: String?, fallback: Int) {
        // Tints before setting, so the view shows the tinted drawable; a null view means the
        // drawable is only tinted.
        setDrawableTint(drawable, parseColor(color, fallback))
        view?.background = drawable
    }

    @JvmStatic
    fun getColor(context: android.content.Context, colorRes: Int) = androidx.core.content.ContextCompat.getColor(context, colorRes)

    private fun parseColor(color: String?, fallback: Int) = try {
        // Missing and malformed colours both give the fallback. "red" parses, while "#12" throws
        // IllegalArgumentException and returns fallback.
        if (color.isNullOrEmpty()) fallback else Color.parseColor(color)
    } catch (e: IllegalArgumentException) {
        fallback
    }

    // ---- student homework ----
    /** Whether the text view cut its text short with an ellipsis. */
    @JvmStatic
    fun isEllipsized(view: TextView) = (view.layout?.let { layout -> (0 until layout.lineCount).any { layout.getEllipsisCount(it) > 0 } }) == true
    // ---- live classes ----
    /** Paints the view in the colour given as "#RRGGBB", or in the fallback when it does not parse. */
    @JvmStatic
    fun setBackgroundColor(view: android.view.View, color: String?, fallback: String) {
        // runCatching also covers a null color. The fallback is parsed without a guard, so it must
        // be a valid colour.
        view.setBackgroundColor(runCatching { android.graphics.Color.parseColor(color) }.getOrElse { android.graphics.Color.parseColor(fallback) })
    }

    // ---- live room ----
    /** dp in this screen's pixels. */
    @JvmStatic
    fun convertDpToPixel(dp: Float, context: android.content.Context) = dp * context.resources.displayMetrics.density
}

fun android.widget.TextView.setTextColors(color: String, pressedColor: String) = ImageLoader.setTextColors(this, color, pressedColor)
