/*
 * Keeps the paging state for a coupon's student list. offset counts the rows received so far, and
 * moreItems turns false once a page comes back short. fetchStudents does not check isLoading
 * itself, so the caller checks isLoading and hasMoreItems before asking for the next page.
 */
package coupondetails

import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** Pages through the students a coupon is for, 20 at a time. */
class StudentDetailsPresenter<V : StudentDetailsView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {
    private var loading = false
    private var moreItems = true
    private var offset = 0

    fun isLoading() = loading

    fun hasMoreItems() = moreItems

    fun fetchStudents(isRefresh: Boolean, code: String?) {
        if (isRefresh) {
            offset = 0
            moreItems = true
        }
        loading = true
        compositeDisposable.add(
            dataManager.fetchCouponStudents(dataManager.getAccessToken(), code, offset, PAGE_SIZE)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    loading = false
                    val count = it.data?.couponData?.users?.size ?: 0
                    offset += count
                    // Example: a page of 20 gives offset 20 and keeps moreItems true. A following
                    // page of 7 gives offset 27 and sets it false. A failure leaves both
                    // unchanged, so the next call asks for the same page again.
                    moreItems = count == PAGE_SIZE
                    mvpView?.onStudentListLoaded(isRefresh, it)
                }, {
                    loading = false
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
