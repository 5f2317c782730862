/*
 * Keeps the full text in originalText and always derives the shown text from it and the collapsed
 * flag. Collapsing and expanding never lose the characters that were cut.
 */
package co.valmera.app.ui.common.videostore.coursedetail

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A text that shows its first [TRIM_LENGTH] characters until it is expanded; toggle switches. */
class ExpandableTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    private var originalText: CharSequence? = null
    private var collapsed = true

    /**
     * Every external setText stores the full text first, then displays the trimmed or full form
     * according to the current collapsed state.
     */
    override fun setText(text: CharSequence?, type: BufferType?) {
        originalText = text
        super.setText(displayed(), type)
    }

    private fun displayed(): CharSequence? {
        val text = originalText ?: return null
        // A 250-character text shown collapsed becomes its first 200 characters plus an ellipsis.
        // A text of exactly 200 characters or fewer is shown whole, with no ellipsis.
        return if (collapsed && text.length > TRIM_LENGTH) text.subSequence(0, TRIM_LENGTH).toString() + "…" else text
    }

    fun getOriginalLength() = originalText?.length ?: 0

    /**
     * For example, 120 for a 120-character text and 200 for a 500-character one.
     */
    fun getTrimLength() = minOf(getOriginalLength(), TRIM_LENGTH)

    fun isCollapsed() = collapsed

    fun toggle() {
        collapsed = !collapsed
        // Calls super directly so originalText keeps the full text instead of being overwritten
        // with the trimmed display.
        super.setText(displayed(), BufferType.NORMAL)
    }

    companion object {
        const val TRIM_LENGTH = 200
    }
}
