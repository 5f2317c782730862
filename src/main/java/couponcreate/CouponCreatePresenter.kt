/*
 * Serves the first coupon step's screen. It builds the currency and feature values the amount
 * fields need. It loads a saved coupon through the DataManager on the io scheduler and hands the
 * result back on the ui scheduler. It also answers checks on a percentage and on picked times;
 * these are synchronous and touch no state. Every result reaches the screen through the attached
 * mvpView, so a call made while no view is attached shows nothing.
 */
package couponcreate

import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import java.util.Calendar

/**
 * The first coupon step: the organisation's currency, a saved coupon to edit, and the checks on
 * a percentage and on the start and end times.
 */
class CouponCreatePresenter<V : CouponCreateView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /** What the amount fields show: the currency sign, and the organisation's feature switch. */
    class UserDetails(val currency: String, val features: Int)

    /**
     * The sign falls back to a fixed sign when the organisation details are missing or carry none.
     * features is 1 only when the stored organisation details mark the feature as 1.
     */
    fun getUserDetails() = UserDetails(
        getOrganizationDetails()?.currencySymbol ?: "\u20B9",
        if (dataManager.isFeatureEnabled()) 1 else 0
    )

    fun fetchCouponDetails(code: String) {
        mvpView?.showProgressDialog()
        compositeDisposable.add(
            dataManager.fetchCoupon(dataManager.getAccessToken(), code)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.dismissProgressDialog()
                    mvpView?.onCouponDetailsLoaded(it)
                }, {
                    mvpView?.dismissProgressDialog()
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    /** A percentage runs from 1 to 100. */
    fun validatePercentAmount(amount: Int) {
        // Example: 0 and 101 report false, while 1 and 100 report true.
        mvpView?.onPercentAmountValidated(amount in 1..100)
    }

    /** The day picked at this hour and minute is earlier than now. */
    fun isBeforeCurrentTime(day: Calendar, hour: Int, minute: Int): Boolean {
        // Works on a clone so the caller's calendar keeps its own hour and minute. Seconds and
        // milliseconds come from day as they are and are not zeroed.
        val picked = day.clone() as Calendar
        picked.set(Calendar.HOUR_OF_DAY, hour)
        picked.set(Calendar.MINUTE, minute)
        return picked.before(Calendar.getInstance())
    }

    /** The end day at this hour and minute is not after the start. */
    fun isEndBeforeStart(end: Calendar, start: Calendar, hour: Int, minute: Int): Boolean {
        val picked = end.clone() as Calendar
        picked.set(Calendar.HOUR_OF_DAY, hour)
        picked.set(Calendar.MINUTE, minute)
        // Equal times count as not after, so an end equal to the start returns true.
        return !picked.after(start)
    }
}
