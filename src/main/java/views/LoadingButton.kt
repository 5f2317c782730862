/*
 * Builds a centred horizontal row in code from an icon, a spinner and a white label. The icon and
 * the spinner take turns in one slot, so only one shows at a time. setState changes the icon and
 * then calls setLoading, which alone swaps the two and sets the text.
 */
package views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** A button of an icon and a label that can show a spinner with a message while work runs. */
class LoadingButton(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val icon = ImageView(context)
    private val progress = ProgressBar(context)
    private val label = TextView(context)

    init {
        gravity = Gravity.CENTER
        isClickable = true
        // These sizes and the label margin are raw pixels, not dp.
        addView(icon, LayoutParams(48, 48))
        addView(progress, LayoutParams(48, 48))
        addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { marginStart = 16 })
        progress.visibility = GONE
        label.setTextColor(android.graphics.Color.WHITE)
    }

    fun setState(loading: Boolean, text: String, iconRes: Int) {
        icon.setImageResource(iconRes)
        setLoading(loading, text)
    }

    fun setLoading(loading: Boolean, text: String) {
        label.text = text
        progress.visibility = if (loading) VISIBLE else GONE
        icon.visibility = if (loading) GONE else VISIBLE
    }

    fun getText(): CharSequence = label.text
}
