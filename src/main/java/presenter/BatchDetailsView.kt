/*
 * Declares the callbacks a presenter uses to hand the batch screen its loaded batch, its tab order
 * settings and its resource status, and to switch restricted mode and show messages or a progress
 * dialog.
 */
package presenter

import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.batch.list.ResourceStatusModel
import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings

/** The student's and parent's batch screen as its presenter sees it. */
interface BatchDetailsView : mvp.MvpView {
    fun onBatchDetailLoaded(batchDetail: BatchList)
    fun onTabsOrderSettingsFetched(tabsOrderSettings: BatchTabsOrderSettings)
    fun onResourceStatusReceived(resourceStatus: ResourceStatusModel)
    fun setRestrictedMode(isRestricted: Boolean)
    /**
     * Lets the presenter read back the mode it last set through setRestrictedMode; the
     * implementing view keeps that state.
     */
    fun isRestrictedMode(): Boolean
    fun showToast(message: String?)
    fun showSnackbar(message: String?)
    fun showProgressDialog()
    fun dismissProgressDialog()
}
