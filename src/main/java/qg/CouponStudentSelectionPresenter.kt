package qg

import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonArray
import com.google.gson.JsonObject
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
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {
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
        compositeDisposable.add(
            dataManager.fetchCouponEligibleStudents(dataManager.getAccessToken(), searchText, HashMap(selectedFilters), offset, PAGE_SIZE)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    loading = false
                    val count = it.selectionList?.users?.size ?: 0
                    offset += count
                    morePages = count == PAGE_SIZE
                    mvpView?.onStudentsLoaded(isRefresh, it)
                }, {
                    loading = false
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    fun loadFilters() {
        compositeDisposable.add(
            dataManager.fetchCouponFilters(dataManager.getAccessToken(), 2)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ mvpView?.onFiltersLoaded(it) }, { })
        )
    }

    /** Saves a new coupon, or the edited one under its code. */
    fun submitCoupon(model: CouponCreateModel?, isEdit: Boolean) {
        if (model == null) return
        mvpView?.showProgressDialog()
        val call = if (isEdit) dataManager.updateCoupon(dataManager.getAccessToken(), model.code, model)
        else dataManager.createCoupon(dataManager.getAccessToken(), model)
        compositeDisposable.add(
            call.subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.dismissPermissionDialog()
                    mvpView?.onCouponCreated(it)
                }, {
                    mvpView?.dismissPermissionDialog()
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    /** Replaces the coupon's students by the logged selection events. */
    fun updateCouponStudents(events: JsonArray, code: String) {
        mvpView?.showProgressDialog()
        val body = JsonObject()
        body.add("appliedFiltersUsers", events)
        compositeDisposable.add(
            dataManager.updateCouponSelection(dataManager.getAccessToken(), code, body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.dismissPermissionDialog()
                    mvpView?.onCouponStudentsUpdated(it)
                }, {
                    mvpView?.dismissPermissionDialog()
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
