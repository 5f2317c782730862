/*
 * Each request shows the progress dialog, runs on the io scheduler and answers on the ui one. On
 * success or failure, nothing happens if the view has gone; otherwise the dialog is dismissed and
 * the result or error is shown. Both recharges go through one private path that builds the body
 * and runs the matching success callback. So sms and live differ only in the type sent and in the
 * callback.
 */
package recharge

import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/**
 * Loads SMS or live-hours pricing for the recharge screen and, once a payment went through,
 * credits the recharge on the server.
 */
class SmsRechargePresenter<V : SmsRechargeView> @Inject constructor(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /** International organisations recharge through their support team. */
    fun shouldRedirectToSupport() = getOrganizationDetails()?.isInternational == 1

    /** Only the tutor who owns the account may buy credits; a caretaker may not. */
    fun hasRechargePermission() = isTutor() && !dataManager.isCaretaker()

    fun fetchSmsDetails() {
        mvpView?.showProgressDialog()
        compositeDisposable.add(
            dataManager.fetchSmsDetails(dataManager.getAccessToken(), "sms")
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    // Checked before dismissing, so a view that has detached gets no callbacks.
                    if (!isViewAttached()) return@subscribe
                    mvpView?.dismissProgressDialog()
                    // Only the data part reaches the view, while the live call passes its whole
                    // answer.
                    mvpView?.showSmsDetails(it.data)
                }, { onFailure(it) })
        )
    }

    fun fetchLiveStreamDetails() {
        mvpView?.showProgressDialog()
        compositeDisposable.add(
            dataManager.fetchLiveStreamDetails(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    if (!isViewAttached()) return@subscribe
                    mvpView?.dismissProgressDialog()
                    mvpView?.showLiveStreamDetails(it)
                }, { onFailure(it) })
        )
    }

    fun rechargeSms(paymentId: String, amount: Long, count: Long) {
        recharge("sms", paymentId, amount, count) { mvpView?.onSmsRechargeSuccess() }
    }

    fun rechargeLiveStream(paymentId: String, amount: Long, count: Long) {
        recharge("live", paymentId, amount, count) { mvpView?.onLiveStreamRechargeSuccess() }
    }

    /** amount is in paise, as the payment took it. */
    private fun recharge(type: String, paymentId: String, amount: Long, count: Long, onSuccess: () -> Unit) {
        val body = JsonObject()
        body.addProperty("paymentId", paymentId)
        // Sent as given, with no conversion here, so callers must pass paise.
        body.addProperty("amount", amount)
        body.addProperty("count", count)
        // The dialog opens only after the body is built; onFailure and the success branch close
        // it.
        mvpView?.showProgressDialog()
        compositeDisposable.add(
            dataManager.recharge(dataManager.getAccessToken(), type, body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    if (!isViewAttached()) return@subscribe
                    mvpView?.dismissProgressDialog()
                    onSuccess()
                }, { onFailure(it) })
        )
    }

    /**
     * Shared by every request, so each failure closes the dialog that request opened.
     */
    private fun onFailure(throwable: Throwable) {
        if (!isViewAttached()) return
        mvpView?.dismissProgressDialog()
        // The message is whatever RetrofitException reads from the throwable, passed on as it is.
        mvpView?.onError(RetrofitException.from(throwable).getErrorMessage())
    }
}
