/*
 * The paging and selection presenter for the coupon's courses step, built on
 * CouponSelectionPresenter. fetchCourses keeps an offset and a has-more flag across pages. The
 * filter, save and selection calls only forward to the base class, with the selection key for
 * courses filled in.
 */
package coursecontract

import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.data.network.retrofit.RetrofitException
import com.google.gson.JsonArray
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/**
 * The coupon's courses step: pages of store courses (20 at a time) by search text and filters,
 * the course filters, and saving the coupon or its course selection.
 */
class Presenter<V : CouponCourseView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : CouponSelectionPresenter<V>(dataManager, schedulerProvider, compositeDisposable) {
    private var loading = false
    private var moreCourses = true
    private var offset = 0

    fun isLoading() = loading

    fun hasMoreCourses() = moreCourses

    /** fresh asks for the first page again; otherwise the next page is appended. */
    fun fetchCourses(fresh: Boolean, query: String?, tabParams: HashMap<String, String>, filters: HashMap<String, String>, extra: Any?) {
        if (fresh) {
            offset = 0
            moreCourses = true
        }
        loading = true
        // The query map is a copy of tabParams with filters laid over it. A filter therefore wins
        // over a tab value under the same key, and neither of the caller's maps is changed.
        compositeDisposable.add(
            dataManager.fetchCouponCourses(dataManager.getAccessToken(), query, HashMap(tabParams).apply { putAll(filters) }, offset, PAGE_SIZE)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    loading = false
                    val count = it.courseList.courses?.size ?: 0
                    offset += count
                    // Example: a page of 20 moves offset to 20 and keeps moreCourses true; a page
                    // of 12 after it moves offset to 32 and sets it false. Nothing here stops a
                    // second call while one is still loading.
                    moreCourses = count == PAGE_SIZE
                    mvpView?.onCoursesLoaded(fresh, it)
                }, {
                    loading = false
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    fun fetchFilters(type: Int) = loadCouponFilters(type)

    fun createCoupon(model: CouponCreateModel?, isEdit: Boolean) = saveCoupon(model, isEdit)

    /** Replaces the coupon's courses by the logged selection events. */
    fun updateCouponCourses(events: JsonArray, code: String) =
        updateSelection("appliedFiltersCourses", events, code) { mvpView?.onCouponUpdateSuccess(it) }

    companion object {
        const val PAGE_SIZE = 20
    }
}
