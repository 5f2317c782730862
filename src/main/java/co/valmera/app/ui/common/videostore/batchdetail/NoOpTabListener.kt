package co.valmera.app.ui.common.videostore.batchdetail

import dialogs.AlertDialog2

/**
 * Confirm-dialog listener that ignores both buttons.
 */
class NoOpTabListener : AlertDialog2.ConfirmDialogListener {

    override fun onPositiveButtonClicked(tabId: Int) {
    }

    override fun onNegativeButtonClicked(tabId: Int) {
    }
}
