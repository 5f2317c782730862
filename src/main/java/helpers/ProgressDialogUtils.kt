/*
 * Keeps at most one progress dialog in a static field; showing a new one first dismisses the old
 * one.
 */
package helpers

import android.app.ProgressDialog
import android.content.Context

/** The one progress dialog a screen shows while it works, with a title and a message. */
object ProgressDialogUtils {
    private var dialog: ProgressDialog? = null

    @JvmStatic
    fun showProgressDialog(context: Context, message: String?, title: String?) {
        dialog?.takeIf { it.isShowing }?.dismiss()
        dialog = ProgressDialog(context).apply {
            setTitle(title)
            setMessage(message)
            // Not cancelable, so back and outside taps don't close it; only dismissProgressDialog
            // does.
            setCancelable(false)
            show()
        }
    }

    @JvmStatic
    fun dismissProgressDialog() {
        dialog?.takeIf { it.isShowing }?.dismiss()
        dialog = null
    }
}
