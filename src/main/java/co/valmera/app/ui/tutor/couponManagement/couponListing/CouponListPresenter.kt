/*
 * Fetches the coupon list off the main thread and delivers it on the ui scheduler to whichever
 * CouponListView is attached.
 */
package co.valmera.app.ui.tutor.couponManagement.couponListing

import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** Reads the organisation's coupons. */
class CouponListPresenter<V : CouponListView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /**
     * A null data becomes an empty list, so the view always receives a list. Failures reach
     * onError with the parsed Retrofit message, and nothing is delivered while no view is
     * attached.
     */
    fun fetchCoupons() {
        compositeDisposable.add(
            dataManager.fetchCoupons(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ mvpView?.onCouponsLoaded(it.data ?: arrayListOf()) },
                    { mvpView?.onError(RetrofitException.from(it).getErrorMessage()) })
        )
    }
}
