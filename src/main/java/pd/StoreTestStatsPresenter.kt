/*
 * Fetches one test's stats with the access token on the io scheduler and answers the attached view
 * on the ui scheduler, without a progress dialog.
 */
package pd

import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** Loads a student's result for a course test from the server. */
class StoreTestStatsPresenter<V : StoreTestStatsView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable), MvpPresenter<V> {

    override fun fetchTestStats(courseId: Int, batchTestId: String, contentId: Int) {
        // Only a RetrofitException yields a message; any other failure reaches onError with null.
        compositeDisposable.add(
            dataManager.fetchTestStats(dataManager.getAccessToken(), courseId, batchTestId, contentId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    val stats = response.data
                    // A response without data counts as having no result, not as an error.
                    if (stats == null) mvpView?.onEmptyStats() else mvpView?.onTestStatsLoaded(stats)
                }, { error ->
                    mvpView?.onError((error as? RetrofitException)?.getErrorMessage())
                })
        )
    }
}
