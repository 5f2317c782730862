/*
 * Pages through a homework's students and keeps shared paging state. skip is the offset of the
 * next page, moreItems turns false after a short page, and loading is true while a page request is
 * in flight. The view should check isLoading and hasMoreItems before asking for the next page. A
 * reset drops any pending page and starts again from offset 0. Detail loading and deletion are
 * one-shot requests whose errors also pass through onError.
 */
package homeworkdetail

import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import schedulers.SchedulerProvider

/**
 * Loads a homework and pages through its students (20 at a time, by search text and status),
 * and deletes the homework.
 */
class MvpPresenter<V : HomeworkDetailView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {
    private var loading = false
    private var moreItems = true
    /**
     * This is the sum of the page sizes received since the last reset.
     */
    private var skip = 0
    /**
     * Kept so that a reset can drop a page still on its way.
     */
    private var studentsDisposable: Disposable? = null

    fun isLoading() = loading

    fun hasMoreItems() = moreItems

    fun fetchHomeworkDetails(homeworkId: Int, batchCode: String?) {
        compositeDisposable.add(
            dataManager.fetchHomeworkDetails(dataManager.getAccessToken(), homeworkId, batchCode)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    response.data?.let { mvpView?.onHomeworkDetailsLoaded(it) }
                }, { onError(it) })
        )
    }

    /** reset asks for the first page again; otherwise the next page is appended. */
    fun fetchStudents(reset: Boolean, homeworkId: Int, query: String?, statusKey: String?) {
        if (reset) {
            // Removing the disposable from the CompositeDisposable also disposes it, so a slow old
            // page cannot land after the new first page.
            studentsDisposable?.let { compositeDisposable.remove(it) }
            skip = 0
            moreItems = true
        }
        // Set before the request so that a scroll handler checking isLoading does not ask for the
        // same page twice.
        loading = true
        compositeDisposable.add(
            dataManager.fetchHomeworkStudents(dataManager.getAccessToken(), homeworkId, skip, PAGE_SIZE, query, statusKey)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    loading = false
                    // A response without data clears loading but leaves skip and moreItems
                    // unchanged and tells the view nothing.
                    val page = response.data ?: return@subscribe
                    val count = page.students?.size ?: 0
                    // For example, pages of 20 and then 20 give skip 40.
                    skip += count
                    // A page of 13 ends paging. If the last page holds exactly 20, one more
                    // request returns 0 and sets moreItems to false.
                    moreItems = count == PAGE_SIZE
                    // reset is passed through, so the view replaces its list on a first page and
                    // appends otherwise.
                    mvpView?.onStudentsLoaded(reset, page)
                }, {
                    // skip is unchanged on failure, so the next call asks for the same page again.
                    loading = false
                    onError(it)
                })
                .also { studentsDisposable = it }
        )
    }

    fun deleteHomework(homeworkId: Int) {
        mvpView?.showProgressDialog()
        compositeDisposable.add(
            dataManager.deleteHomework(dataManager.getAccessToken(), homeworkId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.dismissProgressDialog()
                    mvpView?.onHomeworkDeleted()
                }, { onError(it) })
        )
    }

    private fun onError(throwable: Throwable) {
        // The dialog is dismissed even for the detail and student requests, which never showed
        // one.
        mvpView?.dismissProgressDialog()
        mvpView?.onError(RetrofitException.from(throwable).getErrorMessage())
    }

    companion object {
        /**
         * This is both the limit sent to the server and the page size that signals more pages
         * remain.
         */
        const val PAGE_SIZE = 20
    }
}
