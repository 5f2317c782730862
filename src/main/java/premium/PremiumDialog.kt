package premium

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import co.valmera.app.R

/** Tells the owner that the feature needs a premium plan. */
class PremiumDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.premium_dialog_title)
            .setMessage(R.string.premium_dialog_message)
            .setPositiveButton(R.string.ok, null)
            .create()

    companion object {
        const val TAG = "PremiumDialog"
    }
}
