/*
 * Closes the given confirm dialog on either button and does nothing else.
 */
package co.valmera.app.ui.common.liveClasses

import dialogs.ConfirmDialog
import dialoglisteners.ConfirmDialogListener

class DismissDialogListener(private val dialog: ConfirmDialog) : ConfirmDialogListener {
    override fun onPositiveClick() {
        dialog.dismiss()
    }

    override fun onNegativeClick() {
        dialog.dismiss()
    }
}
