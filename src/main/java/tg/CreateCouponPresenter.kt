/*
 * Sends the typed code to the server on the io scheduler and answers on the ui scheduler. The view
 * hears that the code is taken, along with the coupon found, or that it is free. Any failure
 * becomes an error message.
 */
package tg

import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** Asks the server whether a coupon code is still free. */
class CreateCouponPresenter<V : CreateCouponView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /** A coupon in the answer holds the code already. */
    fun checkCouponCode(code: String) {
        compositeDisposable.add(
            dataManager.checkCouponCode(dataManager.getAccessToken(), code)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    // The code counts as free only when the answer has no coupon; the code as
                    // typed is passed on, not a server copy.
                    if (it.response?.coupon != null) mvpView?.onCouponCodeUnavailable(it)
                    else mvpView?.onCouponCodeChecked(code)
                }, { mvpView?.onError(RetrofitException.from(it).getErrorMessage()) })
        )
    }
}
