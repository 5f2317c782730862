/*
 * Paging state lives here: each fetch asks for PAGE_SIZE students from the current offset, then
 * advances the offset and decides whether more remain. Callers set the search, call resetPaging
 * when the query or filter changes, and check isLoading and hasMore before asking for the next
 * page.
 */
package studentselection

import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/**
 * Loads the tutor's students a page at a time, narrowed by the search text and by the batches a
 * filter names ("[3,7]"), and the tutor's batches for that filter.
 */
class MvpPresenter<V : StudentListView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {
    private var loading = false
    private var more = true
    private var offset = 0
    private var search: String? = null

    fun isLoading() = loading

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun hasMore() = more

    fun setSearch(query: String?) {
        search = query
    }

    fun resetPaging() {
        offset = 0
        more = true
    }

    fun fetchStudents(filters: String?) {
        // Set before the request and cleared on both success and error, so isLoading is true only
        // while a call is in flight.
        loading = true
        compositeDisposable.add(
            dataManager.fetchFeeStudents(dataManager.getAccessToken(), search, filters, offset, PAGE_SIZE)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    loading = false
                    val students = response.data ?: ArrayList()
                    // Pages follow on from what was received: 20 back moves the offset from 0 to
                    // 20, and 7 back then moves it to 27.
                    offset += students.size
                    // A short page ends paging; an exactly full last page still leads to one more,
                    // empty, fetch.
                    more = students.size == PAGE_SIZE
                    mvpView?.displayStudents(students)
                }, {
                    loading = false
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    fun fetchBatches() {
        compositeDisposable.add(
            dataManager.fetchFeeBatches(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ mvpView?.onBatchesLoaded(it) }, {
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
