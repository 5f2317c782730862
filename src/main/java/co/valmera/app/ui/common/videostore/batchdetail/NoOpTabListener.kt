/*
 * A confirm dialog listener that ignores both confirm and cancel.
 */
package co.valmera.app.ui.common.videostore.batchdetail

import dialogs.AlertDialog2

class NoOpTabListener : AlertDialog2.ConfirmDialogListener {

    override fun onConfirm(tabId: Int) {
    }

    override fun onCancel(tabId: Int) {
    }
}
