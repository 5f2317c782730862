/*
 * Shows the organisation's OTP help text under a heading, with built-in strings for either one
 * that is null; OK only closes the dialog.
 */
package dialogs

import android.content.Context
import androidx.appcompat.app.AlertDialog
import co.valmera.app.R

/** The organisation's help on receiving the OTP. */
class OtpHelpDialog(context: Context, description: String?, heading: String?) : AlertDialog(context) {
    init {
        setTitle(heading ?: context.getString(R.string.need_help))
        setMessage(description ?: context.getString(R.string.otp_help_default))
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok)) { _, _ -> dismiss() }
    }
}
