package co.valmera.app.ui.common.liveClasses

import dialogs.ConfirmDialog
import callbacks.ConfirmDialogListener

/**
 * Both buttons only close the dialog.
 */
class DismissDialogListener(private val dialog: ConfirmDialog) : ConfirmDialogListener {
    override fun onConfirm() {
        dialog.dismiss()
    }

    override fun onCancel() {
        dialog.dismiss()
    }
}
