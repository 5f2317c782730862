/*
 * Pairs the course detail view contract with its presenter. fetchCourseDetails loads the course
 * and hands its data to showCourseDetails. verifyCoursePurchase sends the gateway's payment id and
 * amount to the server and, once the server accepts them, asks the view to reload. The login and
 * user type checks read stored session values directly and make no network call.
 */
package coursedetail

import co.valmera.app.R
import co.valmera.app.data.model.videostore.course.CourseDetailModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** A store course's detail page. */
interface CourseDetailView : mvp.ScreenView {
    fun showCourseDetails(model: CourseDetailModel?)
    fun showError(message: String)
    fun reloadAfterPurchase()
}

/** Loads a course from the server and has the server verify its purchase. */
class Presenter<V : CourseDetailView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /**
     * Returns the stored user type, or -1 when none is stored.
     */
    fun getUserType() = dataManager.getUserType()

    fun isUserLoggedIn() = isLoggedIn()

    /** Only signed-in users share a course. */
    fun isShareEnabled() = isLoggedIn()

    fun fetchCourseDetails(courseId: Int) {
        mvpView?.showProgressDialog()
        compositeDisposable.add(
            dataManager.fetchStoreCourse(dataManager.getAccessToken(), courseId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.dismissProgressDialog()
                    mvpView?.showCourseDetails(it.data)
                }, {
                    mvpView?.dismissProgressDialog()
                    // Uses the server's message when there is one, otherwise the app's retry text.
                    // When there is no context to read that text from, the message is empty.
                    mvpView?.showError(RetrofitException.from(it).getErrorMessage()
                        ?: mvpView?.getAppContext()?.getString(R.string.error_loading_try_again).orEmpty())
                })
        )
    }

    /** The payment the gateway took for the course; once verified the page reloads as bought. */
    fun verifyCoursePurchase(courseId: Int, paymentId: String, amount: Long) {
        mvpView?.showProgressDialog()
        val body = JsonObject().apply {
            addProperty("paymentId", paymentId)
            // The amount is sent as a JSON number, in whatever unit the caller used for the
            // payment.
            addProperty("amount", amount)
        }
        compositeDisposable.add(
            dataManager.verifyStoreCoursePurchase(dataManager.getAccessToken(), courseId, body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.dismissProgressDialog()
                    mvpView?.reloadAfterPurchase()
                }, {
                    mvpView?.dismissProgressDialog()
                    // Unlike a failed load, a failed verification goes to the shared onError
                    // rather than showError.
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }
}
