/*
 * Shows the given terms in a dialog that cannot be cancelled, so Accept, which tells the listener,
 * is the only way to close it. A null title gives the built-in heading; the message is the terms
 * text as given.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import co.valmera.app.R
import co.valmera.app.data.model.home.HomeDataResponse

/** Terms the user must accept before going on: Accept is the only way out. */
class TermsAndConditionsDialog(
    private val terms: HomeDataResponse.TermsModel,
    private val listener: TermsDialogListener
) : DialogFragment() {
    interface TermsDialogListener {
        fun onTermsAccepted()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Set on the fragment rather than the builder, so back presses and outside taps leave the
        // dialog open.
        isCancelable = false
        return AlertDialog.Builder(requireContext())
            .setTitle(terms.title ?: getString(R.string.terms_and_conditions))
            .setMessage(terms.text)
            .setPositiveButton(R.string.accept) { _, _ -> listener.onTermsAccepted() }
            .create()
    }
}
