/*
 * On confirm, sets tab position 0 for the activity's course id through its presenter, ignoring
 * tabId. Cancel does nothing.
 */
package co.valmera.app.ui.common.videostore.batchdetail

import dialogs.AlertDialog2

class FirstTabListener(private val activity: OnlineBatchDetailActivity) : AlertDialog2.ConfirmDialogListener {

    override fun onConfirm(tabId: Int) {
        activity.presenter.setTabPosition(activity.getCourseId(), 0)
    }

    override fun onCancel(tabId: Int) {
    }


}
