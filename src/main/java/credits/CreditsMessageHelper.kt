/*
 * Fills a warning text view from a credits-exhausted message and makes it visible. The view is
 * left as it was when the message text is null or empty.
 */
package credits

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.TextView
import co.valmera.app.data.model.liveClasses.CreditsExhaustedMessage

/** Shows the warning that live-class credits have run out where a screen keeps it. */
object CreditsMessageHelper {
    fun showCreditsWarning(view: TextView, message: CreditsExhaustedMessage, activity: Activity) {
        if (message.message.isNullOrEmpty()) return
        view.text = message.message
        // A colour that Color.parseColor rejects is ignored, and the view keeps its current text
        // colour.
        message.color?.let { color -> runCatching { Color.parseColor(color) }.getOrNull()?.let { view.setTextColor(it) } }
        view.visibility = View.VISIBLE
    }
}
