/*
 * Keeps paging state between calls. The offset advances by each page's size. hasMore stays true
 * only while full pages come back. loading is set for the length of each request. isLoading and
 * hasMoreItems expose this, so a caller can skip a request while one runs or after the last page.
 */
package batches

import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/**
 * Loads the signed-in tutor's batches a page at a time: archived ones for type 1, active ones
 * otherwise, narrowed by the search query and in the order sortBy names.
 */
class BatchesPresenter<V : BatchesView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {
    private var loading = false
    private var hasMore = true
    private var offset = 0

    fun isLoading() = loading

    fun hasMoreItems() = hasMore

    /** With reset the first page is loaded again; otherwise the page after those already loaded. */
    fun fetchBatches(reset: Boolean, query: String?, sortBy: String?, type: Int) {
        // Reset only rewinds the offset; hasMore is worked out again when the page arrives.
        if (reset) offset = 0
        loading = true
        mvpView?.showRefreshing()
        compositeDisposable.add(
            dataManager.fetchBatchesListing(dataManager.getAccessToken(), query, sortBy, type, offset, PAGE_SIZE)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    loading = false
                    mvpView?.dismissProgressDialog()
                    // A response without data leaves the offset and hasMore unchanged.
                    response.data?.let {
                        val count = it.batchList?.size ?: 0
                        offset += count
                        // A short page ends paging: e.g. 20 rows give offset 20 with more to come,
                        // then 7 rows give offset 27 and hasMore false.
                        hasMore = count == PAGE_SIZE
                        mvpView?.onBatchesLoaded(it, reset)
                    }
                }, {
                    loading = false
                    mvpView?.dismissProgressDialog()
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
