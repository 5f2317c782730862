/*
 * Handles the confirm dialog's two buttons: confirming leaves and finishes the session before
 * dismissing, while cancelling only dismisses the dialog.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import dialogs.ConfirmDialogFragment

internal class ConfirmDialogListener(private val dialog: ConfirmDialogFragment,
    private val activity: HMSLiveClassActivity) : dialoglisteners.ConfirmDialogListener {

    override fun onConfirm() {
        activity.leaveSession()
        activity.finishSession()
        dialog.dismiss()
    }

    override fun onCancel() {
        dialog.dismiss()
    }
}
