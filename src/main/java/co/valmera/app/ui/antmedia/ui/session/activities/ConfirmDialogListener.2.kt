/*
 * Routes a confirm dialog's two buttons to the session activity, and both buttons dismiss the
 * dialog.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import dialogs.ConfirmDialogFragment
import nc.DialogActionListener

class ConfirmDialogListener(
    private val dialog: ConfirmDialogFragment,
    private val activity: LiveSessionActivity
) : DialogActionListener {

    override fun onConfirm() {
        // The action is performed, then completed, then the dialog closes.
        activity.performConfirmedAction()
        activity.completeConfirmedAction()
        dialog.dismiss()
    }

    override fun onCancel() {
        dialog.dismiss()
    }

}
