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

    private var timings = ArrayList<Timing>()

    fun getTimings() = timings

    /** The batch's owner may change its classes. */
    fun hasBatchPermission(batchOwnerId: Int) = isTutor() && dataManager.getTutorId() == batchOwnerId

    /** The classes of the day a tab shows: tab 0 is Sunday, as the week's day numbers run. */
    fun fetchTimings(tabId: Int, batchId: Int) {
        getMvpView()?.showLoading()
        compositeDisposable.add(
            dataManager.fetchBatchTimings(dataManager.getAccessToken(), batchId, tabId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    timings = response.data ?: ArrayList()
                    getMvpView()?.hideLoading()
                    if (timings.isEmpty()) getMvpView()?.showEmptyState() else getMvpView()?.showTimings()
                }, { error ->
                    getMvpView()?.hideLoading()
                    getMvpView()?.onError((error as? RetrofitException)?.getErrorMessage())
                })
        )
    }

    fun deleteTiming(id: Int) {
        getMvpView()?.showBaseLoading()
        compositeDisposable.add(
            dataManager.deleteTiming(dataManager.getAccessToken(), id)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    getMvpView()?.hideBaseLoading()
                    getMvpView()?.refreshTimings()
                }, { error ->
                    getMvpView()?.hideBaseLoading()
                    getMvpView()?.onError((error as? RetrofitException)?.getErrorMessage())
                })
        )
    }
}
