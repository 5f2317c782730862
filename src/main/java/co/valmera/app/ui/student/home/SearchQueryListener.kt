/*
 * Handles the search input dialog's buttons. Cancel clears and closes the dialog. Confirm with
 * non-empty text clears it, hides the keyboard, submits the lowercased query and closes it.
 */
package co.valmera.app.ui.student.home

import dialogs.InputDialogFragment
import dialoglisteners.InputDialogListener
import java.util.Locale

class SearchQueryListener(
    private val dialog: InputDialogFragment,
    private val activity: StudentHomeActivity
) : InputDialogListener {
    override fun onNegativeClick(text: String) {
        dialog.setInputText("")
        dialog.dismiss()
    }

    override fun onPositiveClick(text: String) {
        // Empty text leaves the dialog open.
        if (text.isNotEmpty()) {
            dialog.setInputText("")
            activity.hideKeyboard()
            activity.getSearchPresenter().submitSearchQuery(text.lowercase(Locale.getDefault()))
            dialog.dismiss()
        }
    }
}
