/*
 * Drives the coupon details screen. Each action sends one DataManager call on the io scheduler,
 * shows the progress dialog around it, and reports on the ui scheduler through the attached view.
 * Status and field changes go through patchCoupon as bodies that hold a single property. The field
 * changes share updateField, which passes a field number back so the screen knows which row the
 * answer belongs to. Failures other than a status change all go through onError, which closes the
 * dialog and shows the server's message.
 */
package coupondetails

import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.Gson
import com.google.gson.JsonObject
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponActionResponse
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import mvp.CouponDetailsView
import schedulers.SchedulerProvider

/**
 * A coupon's details: reads them, makes the coupon active or inactive, deletes it, and changes
 * its minimum order value (field 0), overall usage (1) and usage per student (2).
 */
class MvpPresenter<V : CouponDetailsView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun getCouponDetails(code: String?) {
        mvpView?.showProgressDialog()
        compositeDisposable.add(
            dataManager.fetchCouponDetails(dataManager.getAccessToken(), code)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.dismissProgressDialog()
                    mvpView?.onCouponDetailsFetched(it)
                }, { onError(it) })
        )
    }

    /** A failed call still hands the screen the server's answer, which may say it was deleted. */
    fun updateCouponStatus(code: String?, makeActive: Boolean) {
        val body = JsonObject()
        // The body is a one-key object such as {"active": true}.
        body.addProperty("active", makeActive)
        mvpView?.showProgressDialog()
        compositeDisposable.add(
            dataManager.patchCoupon(dataManager.getAccessToken(), code, body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.dismissProgressDialog()
                    mvpView?.onCouponStatusChanged(it, false, makeActive)
                }, {
                    mvpView?.dismissProgressDialog()
                    // Reads the server's error body as a CouponActionResponse. When there is no
                    // error body, answer stays null and the view receives null.
                    val answer = RetrofitException.from(it).getErrorBody()?.let { error ->
                        Gson().fromJson(error.toString(), CouponActionResponse::class.java)
                    }
                    // The true flag tells the view that this answer comes from a failure, so it
                    // can tell it apart from the success call above, which passes false.
                    mvpView?.onCouponStatusChanged(answer, true, makeActive)
                })
        )
    }

    /**
     * Shows no progress dialog. A failure still runs onError, which dismisses the dialog anyway.
     */
    fun deleteCoupon(code: String?) {
        compositeDisposable.add(
            dataManager.deleteCoupon(dataManager.getAccessToken(), code)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ }, { onError(it) })
        )
    }

    fun updateMinOrderValue(code: String?, value: Float) = updateField(code, "minimumCartValueAllowed", value, 0)

    /** -1 is unlimited. */
    fun updateOverallUsage(code: String?, value: Int) = updateField(code, "totalLimit", value, 1)

    /** -1 is unlimited. */
    fun updatePerStudentUsage(code: String?, value: Int) = updateField(code, "userLimit", value, 2)

    /**
     * Example: updateOverallUsage(code, -1) sends {"totalLimit": -1} and, on success, calls
     * onCouponFieldUpdated with field 1.
     */
    private fun updateField(code: String?, name: String, value: Number, field: Int) {
        val body = JsonObject()
        body.addProperty(name, value)
        mvpView?.showProgressDialog()
        compositeDisposable.add(
            dataManager.patchCoupon(dataManager.getAccessToken(), code, body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.dismissProgressDialog()
                    mvpView?.onCouponFieldUpdated(it, field)
                }, { onError(it) })
        )
    }

    private fun onError(throwable: Throwable) {
        mvpView?.dismissProgressDialog()
        mvpView?.onError(RetrofitException.from(throwable).getErrorMessage())
    }
}
