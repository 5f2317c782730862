/*
 * On confirm, sets tab position 1 for the activity's course id through its presenter, passing both
 * as named arguments. Cancel does nothing.
 */
package co.valmera.app.ui.common.videostore.batchdetail

import dialogs.AlertDialog2

class SecondTabListener(private val activity: OnlineBatchDetailActivity) : AlertDialog2.ConfirmDialogListener {

    override fun onConfirm(tabId: Int) {
        activity.presenter.setTabPosition(batchId = activity.getCourseId(), position = 1)
    }

    override fun onCancel(tabId: Int) {
    }
}
