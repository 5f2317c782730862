/*
 * Loads a batch by its code and only after it arrives asks for the tab order, so the view always
 * gets onBatchDetailLoaded before onTabsOrderSettingsFetched. The video status requests share one
 * helper, which reports to the view only when asked to. Errors from the batch call, the tab call
 * and the reported status call all end in onError, which closes the progress dialog and shows a
 * snackbar.
 */
package presenter

import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import utils.AppConstants

/**
 * The student's and parent's batch: its details by code, then the order of its tabs, and whether a
 * batch video may play.
 */
class BatchDetailsPresenter<V : BatchDetailsView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {
    private var batchCode: String? = null
    /**
     * Set only when a batch arrives, so an empty answer leaves hasCachedBatch false.
     */
    private var batchLoaded = false

    /** Whether this screen already holds its batch, as after a recreation. */
    fun hasCachedBatch() = batchLoaded

    fun isConnected() = utils.NetworkUtils.isConnected(co.valmera.app.ValmeraApplication.context)

    /**
     * Every user type except parent may see resources.
     */
    fun isResourcesEnabled() = dataManager.getUserType() != AppConstants.UserType2.PARENT.value

    /** The signed-in session: its user type and tokens. */
    fun getUserSession(): DataManager = dataManager

    /** Loads the batch; once it is known, the order of its tabs. */
    fun fetchBatchDetails(code: String) {
        batchCode = code
        mvpView?.showProgressDialog()
        compositeDisposable.add(
            dataManager.fetchBatch(dataManager.getAccessToken(), code, null)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    mvpView?.dismissProgressDialog()
                    // An answer with no batch ends here silently: the dialog is closed but no tab
                    // order is fetched.
                    val batch = response.data?.firstOrNull() ?: return@subscribe
                    batchLoaded = true
                    mvpView?.onBatchDetailLoaded(batch)
                    fetchTabsOrder(code)
                }, { onError(it) })
        )
    }

    private fun fetchTabsOrder(code: String) {
        compositeDisposable.add(
            dataManager.fetchBatchTabsOrder(dataManager.getAccessToken(), code)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ mvpView?.onTabsOrderSettingsFetched(it) }, { onError(it) })
        )
    }

    /** The status of the batch's videos as the batch opens; the key of a video link to play. */
    fun loadResourceStatus(code: String?) = fetchResourceStatus(code, null, false)

    fun handleVideoLink(link: String, code: String) = fetchResourceStatus(code, link, true)

    /**
     * With report set to false, both the result and any failure are dropped; loadResourceStatus
     * calls it that way, and handleVideoLink does not.
     */
    private fun fetchResourceStatus(code: String?, key: String?, report: Boolean) {
        compositeDisposable.add(
            dataManager.fetchResourceStatus(dataManager.getAccessToken(), code, key)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ if (report) mvpView?.onResourceStatusReceived(it) }, { if (report) onError(it) })
        )
    }

    /**
     * The progress dialog is dismissed here too, though only fetchBatchDetails shows it, so a
     * failure at any step leaves no dialog open.
     */
    private fun onError(throwable: Throwable) {
        mvpView?.dismissProgressDialog()
        mvpView?.showSnackbar(RetrofitException.from(throwable).getErrorMessage())
    }
}
