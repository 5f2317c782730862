/*
 * Builds a two-button alert. The help deeplink is read once, when the dialog is built, from the
 * organisation details JSON held by the data manager. If there is no stored JSON, the JSON is
 * empty, or it holds no deeplink, Contact only closes the dialog.
 */
package help

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import mj.DeeplinkHandler

/** Where to get help: Contact opens the organisation's help link. */
class HelpDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The host activity must be a BaseActivity, as the cast requires.
        val deeplink = (requireActivity() as BaseActivity).dataManager.getOrgDetailsJson()?.takeIf { it.isNotEmpty() }
            ?.let { com.google.gson.Gson().fromJson(it, co.valmera.app.data.model.login_signup_otp.OrganizationDetails::class.java) }
            ?.helpAndSupport?.deeplink
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.need_help)
            .setPositiveButton(R.string.contact_us) { _, _ -> deeplink?.let { DeeplinkHandler.openDeeplink(requireActivity(), it, null) } }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    companion object {
        const val TAG = "HelpDialog"
    }
}
