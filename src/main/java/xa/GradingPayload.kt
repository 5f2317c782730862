/*
 * Pages two leaderboards, a test's and a course content's, each with its own page counter and
 * more-pages flag, through one shared load routine. A refresh resets that leaderboard's counter to
 * 1 before its request, and each successful answer advances the counter and stores the server's
 * hasMore. The loading flag is shared by both kinds; it is set when a request starts and cleared
 * when it ends, so isLoading lets callers avoid starting a second request while one is out.
 */
package xa

import co.valmera.app.data.model.leaderboard.LeaderboardResponse
import co.valmera.app.ui.base.BasePresenter
import data.DataManager
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** Loads a test's or a course content's leaderboard a page at a time. */
class GradingPayload<V : CourseDetailView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {
    private var loading = false
    private var testPage = 1
    private var coursePage = 1
    private var hasMoreTest = true
    private var hasMoreCourse = true
    /**
     * Share link from the latest successful page; null until one arrives or when the server sends
     * none.
     */
    private var shareLink: String? = null

    fun isLoading() = loading

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun isPaginationEnabled() = true

    fun hasMoreTestPages() = hasMoreTest

    fun hasMoreCoursePages() = hasMoreCourse

    fun getShareLink() = shareLink

    fun fetchTestLeaderboard(isRefresh: Boolean, testId: Int, batchTestId: Int, batchIds: HashSet<Int>, limit: Int) {
        if (isRefresh) {
            testPage = 1
            hasMoreTest = true
        }
        // Batch ids go as one comma-joined string, e.g. {3, 7} becomes "3,7"; a HashSet gives no
        // fixed order.
        load(isRefresh, dataManager.fetchTestLeaderboard(dataManager.getAccessToken(), testId, batchTestId,
            batchIds.joinToString(","), limit, testPage)) {
            // Runs only on success, so a failed page is asked for again with the same number; e.g.
            // after pages 1 and 2 load, testPage is 3.
            testPage++
            hasMoreTest = it
        }
    }

    fun fetchCourseLeaderboard(isRefresh: Boolean, courseId: Int, contentId: Int) {
        if (isRefresh) {
            coursePage = 1
            hasMoreCourse = true
        }
        load(isRefresh, dataManager.fetchCourseLeaderboard(dataManager.getAccessToken(), courseId, contentId, coursePage)) {
            coursePage++
            hasMoreCourse = it
        }
    }

    /**
     * onPage receives the answer's hasMore, letting each caller update its own counter and flag
     * through the same path.
     */
    private fun load(isRefresh: Boolean, call: Observable<LeaderboardResponse>, onPage: (Boolean) -> Unit) {
        loading = true
        mvpView?.showRefresh()
        compositeDisposable.add(
            call.subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    loading = false
                    // A missing data object falls back to a default-constructed Data, so the view
                    // still gets all its callbacks.
                    val data = response.data ?: LeaderboardResponse.Data()
                    // Page bookkeeping happens before the view is told, so a view that asks for
                    // the next page from onLeaderboardLoaded already sees the advanced counter and
                    // hasMore.
                    onPage(data.hasMore)
                    shareLink = data.shareLink
                    mvpView?.hideRefresh()
                    mvpView?.showFilterItems(data.batches)
                    mvpView?.onLeaderboardLoaded(isRefresh, data.leaderboards)
                    mvpView?.onLoadingStateChanged(isRefresh)
                }, {
                    // On failure the counter and hasMore stay as they were; the view only loses
                    // the refresh indicator.
                    loading = false
                    mvpView?.hideRefresh()
                })
        )
    }
}
