/*
 * Declares the recommend picker's view and a presenter that pages users by offset. A refresh
 * resets paging, each page moves the offset forward by its size, and a page shorter than 20 ends
 * paging. Filters load separately, and a failed filter load is ignored.
 */
package recommendreceipt

import co.valmera.app.data.model.videostore.recommendCourse.RecommendUserResponseModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import data.DataManager
import genericfilter.GenericFiltersModel
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** The picker of the users a course is recommended to. */
interface RecommendReceiptView : mvp.ScreenView {
    fun onRecommendUsersLoaded(refresh: Boolean, data: RecommendUserResponseModel.RecommendUserResponse?)
    fun onFiltersLoaded(genericFiltersModel: GenericFiltersModel)
    fun showError(errorMessage: String)
}

/** Pages the users a course can be recommended to (search text and filters), and the filters. */
class RecommendPresenter<V : RecommendReceiptView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    private var loading = false
    private var morePages = true
    private var offset = 0

    fun isLoadingMore() = loading

    fun hasMorePages() = morePages

    /**
     * loading is cleared here only on failure. After a successful page the view must clear it
     * through this method, or isLoadingMore keeps answering true.
     */
    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun fetchRecommendUsers(refresh: Boolean, courseId: Int, query: String?, filters: HashMap<String, String>) {
        if (refresh) {
            offset = 0
            morePages = true
        }
        loading = true
        // Shown for every page, refresh or not.
        mvpView?.showProgressDialog()
        // The filters are copied into a new map, so the caller's later edits do not change the
        // request.
        compositeDisposable.add(
            dataManager.fetchRecommendUsers(dataManager.getAccessToken(), courseId, query, HashMap(filters), offset, PAGE_SIZE)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.dismissProgressDialog()
                    // A missing list counts as zero rows and ends paging.
                    val count = it.data?.list?.size ?: 0
                    offset += count
                    // 20 rows keep paging; 7 rows end it.
                    morePages = count == PAGE_SIZE
                    mvpView?.onRecommendUsersLoaded(refresh, it.data)
                }, {
                    loading = false
                    mvpView?.dismissProgressDialog()
                    // A null message becomes an empty string, because showError takes a non-null
                    // one.
                    mvpView?.showError(RetrofitException.from(it).getErrorMessage().orEmpty())
                })
        )
    }

    /**
     * Errors are dropped, so on failure the view simply gets no filters.
     */
    fun loadFilters() {
        compositeDisposable.add(
            dataManager.fetchStoreFilters(dataManager.getAccessToken(), 2)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ mvpView?.onFiltersLoaded(it) }, { })
        )
    }

    companion object {
        private const val PAGE_SIZE = 20
    }
}
