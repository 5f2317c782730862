/*
 * Pages students by offset. A refresh resets the offset and the more-pages flag. Each answer moves
 * the offset forward by the number of rows it brought, and the view gets the page together with
 * the refresh flag so it can replace or append. isLoading and hasMorePages let the view decide
 * whether to ask for the next page. Filters, saving and the selection update go through the shared
 * coupon selection presenter.
 */
package qg

import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.data.network.retrofit.RetrofitException
import coursecontract.CouponSelectionPresenter
import com.google.gson.JsonArray
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/**
 * The private coupon's students step: pages of the organisation's students (20 at a time) by
 * search text and filters, the student filters, and saving the coupon or its students.
 */
class CouponStudentSelectionPresenter<V : CouponStudentSelectionView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : CouponSelectionPresenter<V>(dataManager, schedulerProvider, compositeDisposable) {
    private var loading = false
    private var morePages = true
    private var offset = 0

    /** The signed-in user, whose id goes with the analytics event. */
    val userProfile get() = getCurrentUser()

    fun isLoading() = loading

    fun hasMorePages() = morePages

    fun hasTutorProfile() = isTutor()

    fun fetchStudents(isRefresh: Boolean, searchText: String?, selectedFilters: HashMap<String, String>) {
        if (isRefresh) {
            offset = 0
            morePages = true
        }
        loading = true
        // The filters are copied into a new map, so the caller's later edits do not change the
        // request.
        compositeDisposable.add(
            dataManager.fetchCouponEligibleStudents(dataManager.getAccessToken(), searchText, HashMap(selectedFilters), offset, PAGE_SIZE)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    loading = false
                    // A missing list counts as zero rows, which also ends paging.
                    val count = it.selectionList?.users?.size ?: 0
                    offset += count
                    // A full page means more may follow: 20 rows keep paging and 13 rows end it. A
                    // total that is an exact multiple of 20 costs one last empty request.
                    morePages = count == PAGE_SIZE
                    mvpView?.onStudentsLoaded(isRefresh, it)
                }, {
                    // A failure clears loading but keeps offset and morePages, so the next call
                    // asks for the same page again.
                    loading = false
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    fun loadFilters() = loadCouponFilters(2)

    fun submitCoupon(model: CouponCreateModel?, isEdit: Boolean) = saveCoupon(model, isEdit)

    /** Replaces the coupon's students by the logged selection events. */
    fun updateCouponStudents(events: JsonArray, code: String) =
        updateSelection("appliedFiltersUsers", events, code) { mvpView?.onCouponStudentsUpdated(it) }

    companion object {
        const val PAGE_SIZE = 20
    }
}
