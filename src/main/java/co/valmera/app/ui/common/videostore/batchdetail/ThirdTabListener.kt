/*
 * On confirm, asks the activity's presenter to open the batch detail for the activity's course id.
 * Cancel does nothing.
 */
package co.valmera.app.ui.common.videostore.batchdetail

import dialogs.AlertDialog2

class ThirdTabListener(private val activity: OnlineBatchDetailActivity) : AlertDialog2.ConfirmDialogListener {

    override fun onConfirm(tabId: Int) {
        activity.presenter.openBatchDetail(activity.getCourseId())
    }

    override fun onCancel(tabId: Int) {
    }
}
