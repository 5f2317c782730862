/*
 * Fetches one weekday's class timings for a batch and deletes single timings. The fetched list is
 * kept for the view to read through getTimings. Each server call runs on the io scheduler and
 * reports back on the ui scheduler. After a delete the list is not edited in place; instead the
 * view is told to refreshTimings.
 */
package ze

import co.valmera.app.data.model.batch.overview.Timing
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** Loads a batch's classes for one day of the week from the server, and removes a class. */
class BatchClassesPresenter<V : BatchClassesView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /**
     * Replaced on every successful fetch, not mutated. A list obtained earlier from getTimings
     * keeps the old data.
     */
    private var timings = ArrayList<Timing>()

    fun getTimings() = timings

    /** The batch's owner may change its classes. */
    fun hasBatchPermission(batchOwnerId: Int) = isTutor() && dataManager.getTutorId() == batchOwnerId

    /** The classes of the day a tab shows: tab 0 is Sunday, as the week's day numbers run. */
    fun fetchTimings(tabId: Int, batchId: Int) {
        mvpView?.showLoading()
        compositeDisposable.add(
            dataManager.fetchBatchTimings(dataManager.getAccessToken(), batchId, tabId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    timings = response.data ?: ArrayList()
                    mvpView?.hideLoading()
                    // A null data field becomes an empty list, so it also shows the empty state.
                    if (timings.isEmpty()) mvpView?.showEmptyState() else mvpView?.showTimings()
                }, { error ->
                    mvpView?.hideLoading()
                    // Only a RetrofitException yields a message; any other error reaches onError
                    // as null.
                    mvpView?.onError((error as? RetrofitException)?.getErrorMessage())
                })
        )
    }

    fun deleteTiming(id: Int) {
        // Uses the base loading pair, not the list's showLoading and hideLoading. Both the success
        // and error paths hide what was shown here.
        mvpView?.showBaseLoading()
        compositeDisposable.add(
            dataManager.deleteTiming(dataManager.getAccessToken(), id)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.hideBaseLoading()
                    mvpView?.refreshTimings()
                }, { error ->
                    mvpView?.hideBaseLoading()
                    mvpView?.onError((error as? RetrofitException)?.getErrorMessage())
                })
        )
    }
}
