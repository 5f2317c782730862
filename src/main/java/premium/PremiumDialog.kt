/*
 * Builds a plain alert with a title, a message and an OK button whose null listener just closes
 * it. TAG is a fixed name to show it under as a fragment.
 */
package premium

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import co.valmera.app.R

/** Tells a tutor whose premium has lapsed that the feature needs premium. */
class PremiumDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.premium_access_title)
            .setMessage(R.string.upgrade_to_premium_to_continue)
            .setPositiveButton(R.string.ok, null)
            .create()

    companion object {
        const val TAG = "PremiumDialog"
    }
}
