/*
 * Builds and shows a new two-button alert on each call to show; Continue hands the model to
 * DeeplinkHandler.launchDeeplink with a null third argument, and Cancel only closes the alert.
 */
package dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import mj.DeeplinkHandler

/** Asks the user to get in touch to use a feature; Continue opens the deeplink given (the help chat). */
class DeeplinkDialog(private val mContext: Context, private val deeplinkModel: DeeplinkModel) {

    fun show() {
        AlertDialog.Builder(mContext)
            .setMessage(R.string.contact_us_to_enable_this_feature)
            .setPositiveButton(R.string.continue_text) { _, _ -> DeeplinkHandler.launchDeeplink(mContext, deeplinkModel, null) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
