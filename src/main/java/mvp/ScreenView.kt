/*
 * Contract every screen here implements. Presenters reach strings and services through
 * getAppContext, and the ones shown skip their work when no view is attached. Screens that need
 * more extend this interface, as OfflineDownloadView, FolderDetailView and DeleteUsersView do.
 * getVerificationStatus may return null.
 */
package mvp

import android.content.Context
import android.os.Bundle
import co.valmera.app.data.model.payments.ezcredit.CreateLeadResponse
import co.valmera.app.data.model.payments.settings.FeeSettingsModel

/**
 * What every screen offers its presenters and view models: messages, progress, and the answers to
 * the shared session events.
 */
interface ScreenView : MvpView {
    fun getAppContext(): Context
    fun hideProgress()
    fun onError(message: String?)
    fun showSnackbar(message: String?)
    fun showSnackbarRes(messageRes: Int)
    fun showErrorRes(messageRes: Int)
    fun showToast(message: String?)
    fun showToastRes(messageRes: Int)
    fun showProgressDialog()
    fun dismissProgressDialog()
    fun isInternetConnected(): Boolean
    fun onEmptyState()
    fun onFeeSettingsLoaded(feeSettingsModel: FeeSettingsModel?)
    fun onNavigateRequired()
    fun openLeadLink(response: CreateLeadResponse?)
    fun getVerificationStatus(): Int?
    fun onDialogAction(bundle: Bundle?, action: String?, type: String?)
    fun navigateToLogin()
    fun restartApplication()
    fun cancelAllNotifications()
}
