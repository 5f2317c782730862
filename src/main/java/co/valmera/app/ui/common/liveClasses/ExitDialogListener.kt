/*
 * Confirming finishes the live-class activity and then closes the dialog; declining only closes
 * the dialog.
 */
package co.valmera.app.ui.common.liveClasses

import dialogs.ConfirmDialog
import dialoglisteners.ConfirmDialogListener

class ExitDialogListener(private val dialog: ConfirmDialog, private val activity: AgoraLiveClassesActivity) : ConfirmDialogListener {
    override fun onPositiveClick() {
        activity.finish()
        dialog.dismiss()
    }

    override fun onNegativeClick() {
        dialog.dismiss()
    }
}
