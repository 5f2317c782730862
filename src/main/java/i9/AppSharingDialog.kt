/*
 * Wraps a built AlertDialog. The constructor is private, so newInstance is the only way to make
 * one, and show simply shows the dialog.
 */
package i9

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import co.valmera.app.R
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import h9.AppSharingListener

/** Invites the user to share the app: the invitation's text, and Share opens the share sheet. */
class AppSharingDialog private constructor(private val dialog: AlertDialog) {
    fun show() = dialog.show()

    companion object {
        fun newInstance(context: Context, data: AppSharingData, listener: AppSharingListener): AppSharingDialog {
            // A null shareText becomes "", which is both displayed and shared.
            val text = data.shareText ?: ""
            val dialog = AlertDialog.Builder(context)
                .setTitle(R.string.share_app)
                .setMessage(text)
                .setPositiveButton(R.string.share) { _, _ ->
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                    // createChooser shows the share sheet every time, titled with the share_app
                    // string, instead of reusing a remembered app.
                    context.startActivity(Intent.createChooser(send, context.getString(R.string.share_app)))
                }
                .setNegativeButton(R.string.cancel, null)
                .create()
            return AppSharingDialog(dialog)
        }
    }
}
