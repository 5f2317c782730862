/*
 * Pages one filter type's values from the store, twenty at a time, for the filter screen. State
 * kept between calls (offset, last query, loading, whether more pages exist) lets the screen check
 * isLoading and hasMoreItems before asking for more.
 */
package filters

import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** The screen listing all values of one filter. */
interface FilterView : mvp.ScreenView {
    fun onFiltersFetched(canLoadMore: Boolean, list: ArrayList<NameId>)
}

/** Pages the values of a filter, by search text. */
class FilterPresenter<V : FilterView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    private var loading = false
    private var moreItems = true
    private var offset = 0
    private var lastQuery = ""

    fun isLoading() = loading

    fun hasMoreItems() = moreItems

    /** A refresh or a new search text starts from the first page; the same text again is the next page. */
    fun fetchFilters(refresh: Boolean, query: String?, typeId: Int) {
        // It is a next page only when not refreshing, the query is unchanged and a page was
        // already loaded. After 20 results for "ma", calling again with "ma" asks from offset 20,
        // while "mat" restarts at 0.
        val nextPage = !refresh && query.orEmpty() == lastQuery && offset > 0
        if (!nextPage) offset = 0
        // A null query is remembered as empty, so null and "" count as the same text.
        lastQuery = query.orEmpty()
        loading = true
        mvpView?.showProgressDialog()
        compositeDisposable.add(
            dataManager.fetchStoreFilterValues(dataManager.getAccessToken(), typeId, query, offset, PAGE_SIZE)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    loading = false
                    mvpView?.dismissProgressDialog()
                    val list = it.data ?: ArrayList()
                    offset += list.size
                    // A short page ends paging: 20 items means there may be more, and 13 means
                    // done. If exactly 20 are left, the next fetch comes back empty.
                    moreItems = list.size == PAGE_SIZE
                    // The view's first argument is whether this call was a next page, not the
                    // moreItems flag.
                    mvpView?.onFiltersFetched(nextPage, list)
                }, {
                    loading = false
                    mvpView?.dismissProgressDialog()
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    companion object {
        private const val PAGE_SIZE = 20
    }
}
