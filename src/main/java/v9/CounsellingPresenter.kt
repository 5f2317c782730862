/*
 * Pages through the counselling videos. Each fetch asks for the current page, and a successful
 * answer advances the page and decides whether more remain. The view gets either the data or an
 * error message. The loading flag and hasMorePages let a scrolling screen avoid duplicate requests
 * and stop at the end, and resetPaging starts again from page one.
 */
package v9

import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** Loads the counselling videos a page at a time. */
class CounsellingPresenter<V : CounsellingView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {
    private var loading = false
    private var hasMore = true
    /**
     * The next page to ask for, counted from 1.
     */
    private var page = 1

    fun isLoading() = loading

    fun hasMorePages() = hasMore

    fun resetPaging() {
        page = 1
        hasMore = true
    }

    /** Loads the page after those already loaded. */
    fun fetchCounsellingVideos() {
        loading = true
        compositeDisposable.add(
            dataManager.fetchCounsellingVideos(dataManager.getAccessToken(), page)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    loading = false
                    // An answer without counsellingData only clears loading: the page, hasMore and
                    // the view all stay as they were.
                    response.counsellingData?.let {
                        val count = it.videosList?.size ?: 0
                        // A full page of PAGE_SIZE suggests more may follow. For example, 7 videos
                        // on page 3 ends paging, while a last page of exactly 10 costs one more
                        // request, which returns fewer.
                        page++
                        hasMore = count == PAGE_SIZE
                        mvpView?.showCounsellingData(response)
                    }
                }, {
                    loading = false
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    companion object {
        const val PAGE_SIZE = 10
    }
}
