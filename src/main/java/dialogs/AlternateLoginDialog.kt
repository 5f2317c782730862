/*
 * Sets the title, message and both buttons at construction; a null message falls back to a stock
 * prompt, and each button only calls its callback, the alert closing itself after the press.
 */
package dialogs

import android.content.Context
import androidx.appcompat.app.AlertDialog
import co.valmera.app.R

/** Offers another way to sign in when the OTP can't be sent to this contact. */
class AlternateLoginDialog(context: Context, message: String?, private val callback: Callback) :
    AlertDialog(context) {

    interface Callback {
        fun onCancelClicked()
        fun onAlternateLoginClicked()
    }

    init {
        setTitle(R.string.otp_not_delivered)
        setMessage(message ?: context.getString(R.string.try_another_way_to_login))
        setButton(BUTTON_POSITIVE, context.getString(R.string.try_another_way)) { _, _ -> callback.onAlternateLoginClicked() }
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel)) { _, _ -> callback.onCancelClicked() }
    }
}
