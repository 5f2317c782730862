/*
 * Each call reads the access token from dataManager, runs its request on the io scheduler and
 * answers on the ui scheduler, keeping the disposable in compositeDisposable. Results reach the
 * view only through casts: screen for dialogs and errors, HomeworkDetailView for instalments, and
 * PaymentsView for the tutor list. A view of another type therefore receives only the calls it
 * implements. The tutor ids and the fee filter are plain reads and writes on dataManager.
 */
package payments

import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import mvp.MvpView
import schedulers.SchedulerProvider
import utils.AppConstants

/**
 * Fee payments: a user's instalments (loading them, reminders, paying through EMI), and the
 * tutors' payments hub (which tutors' fees the signed-in user may see, the tutor picked to "view
 * as", kept between visits, and who is signed in).
 */
class PaymentsPresenter<V : MvpView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /**
     * Re-evaluated on every access, and null whenever mvpView is null or is not a ScreenView.
     */
    private val screen get() = mvpView as? mvp.ScreenView

    fun getUserId() = dataManager.getUserId()

    /** The organisation's tax percentage as the fee settings saved it. */
    fun getTaxValue(): Double = dataManager.getTax().toDouble()

    /** The user's due, paid and upcoming instalments, of one fee category or all (-1). */
    fun fetchPayments(userId: Int, categoryId: Int) {
        screen?.showProgressDialog()
        compositeDisposable.add(
            dataManager.fetchUserPayments(dataManager.getAccessToken(), userId, categoryId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    screen?.dismissProgressDialog()
                    // responseData is what the view receives; instalmentData is only checked to
                    // decide whether the record is empty.
                    val data = response.data?.responseData
                    val instalments = data?.instalmentData
                    val view = mvpView as? HomeworkDetailView
                    // The record counts as empty only when all three lists are null or empty, and
                    // a missing instalmentData makes all three null. For example, no due, no paid
                    // and one upcoming instalment still loads the record.
                    if (instalments?.dueInstalments.isNullOrEmpty() && instalments?.paidInstalments.isNullOrEmpty()
                        && instalments?.upcomingInstalments.isNullOrEmpty()) {
                        view?.onEmptyPayments()
                    } else {
                        view?.onPaymentsLoaded(data)
                    }
                }, {
                    screen?.dismissProgressDialog()
                    screen?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    /**
     * Sends a reminder for one instalment of a user's fee, with the user id in the body. No
     * progress dialog is shown, and on success the server's message appears as a toast.
     */
    fun sendReminder(userFeeId: Int, instalmentId: Int, userId: Int) {
        val body = JsonObject()
        body.addProperty("userId", userId)
        compositeDisposable.add(
            dataManager.sendFeeReminder(dataManager.getAccessToken(), userFeeId, instalmentId, body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ screen?.showToast(it.message) }, {
                    screen?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    /** Starts an EMI application for the instalment; the lender's page opens from the answer. */
    fun payFeesWithEzCred(instalmentId: Int) {
        // The dialog is dismissed on both paths before the view acts, so openLeadLink and onError
        // both run with it closed.
        screen?.showProgressDialog()
        compositeDisposable.add(
            dataManager.payFeesWithEzCred(dataManager.getAccessToken(), instalmentId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    screen?.dismissProgressDialog()
                    screen?.openLeadLink(it)
                }, {
                    screen?.dismissProgressDialog()
                    screen?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }


    /** Answers showTutors, then hideProgress, which builds the hub's pages. */
    fun fetchTutors() {
        (mvpView as? PaymentsView)?.showProgressDialog()
        compositeDisposable.add(
            dataManager.fetchFeeTutors(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    (mvpView as? PaymentsView)?.dismissProgressDialog()
                    (mvpView as? PaymentsView)?.showTutors(it)
                    (mvpView as? PaymentsView)?.hideProgress()
                }, {
                    (mvpView as? PaymentsView)?.dismissProgressDialog()
                    (mvpView as? PaymentsView)?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    /**
     * The tutor last picked to view as, as saveTutorId stored it in dataManager.
     */
    fun getSavedTutorId() = dataManager.getPaymentsTutorId()

    fun saveTutorId(tutorId: Int) = dataManager.setPaymentsTutorId(tutorId)

    fun getLoggedInTutorId() = dataManager.getTutorId()

    /** The tutor whose fees the pages load; -1 for the signed-in tutor's own. */
    fun setActiveTutorId(tutorId: Int) = dataManager.setCaretakerTutorId(tutorId)

    /**
     * Each of these three compares the stored user type with one UserType2 value, so at most one
     * of them is true.
     */
    fun isTutorLogin() = dataManager.getUserType() == AppConstants.UserType2.TUTOR.value

    fun isStudentLogin() = dataManager.getUserType() == AppConstants.UserType2.STUDENT.value

    fun isParentLogin() = dataManager.getUserType() == AppConstants.UserType2.PARENT.value

    /**
     * Stores the chosen fee filter id in dataManager for later reads.
     */
    fun updateFeeFilter(filterId: Int) = dataManager.setFeeFilter(filterId)
}
