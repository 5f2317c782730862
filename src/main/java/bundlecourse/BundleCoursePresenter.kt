/*
 * Drives the checkout of a course with extra bundle courses, each step one server call with the
 * stored access token. The screen loads the saved state and the bundle courses, asks for prices
 * whenever the choice changes, then creates an order and, after payment, verifies it. Price, order
 * and payment calls report failures through onError, while the saved-state and bundle loads show
 * nothing on failure.
 */
package bundlecourse

import co.valmera.app.data.model.bundlerecommendation.BaseBundleModel
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel.States
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** The checkout of a course with its bundle courses. */
interface BundleCourseView : mvp.ScreenView {
    /**
     * orderId is empty when the reply lacks one; response is the reply's data object as JSON text.
     */
    fun onOrderCreated(orderId: String, response: String)
    fun onSavedStateFetched(state: States?)
    fun finishWithSuccess()
    fun onBundleSelected(bundleDataModel: BaseBundleModel)
    fun onCouponDataReceived(couponData: CourseCouponsModel?)
}

/** The saved state, the bundle courses, the prices for a choice, the order and its payment. */
class BundleCoursePresenter<V : BundleCourseView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /** No saved state gives an empty one, so the screen asks for it before paying. */
    fun fetchSavedState() {
        // The screen gets this empty state at once, before the server replies, and then the saved
        // one if the reply has data.
        mvpView?.onSavedStateFetched(States().apply { name = "" })
        // A failed reply, or one without data, leaves the empty state in place.
        compositeDisposable.add(
            dataManager.fetchStoreSavedState(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response -> response.data?.let { mvpView?.onSavedStateFetched(it) } }, { })
        )
    }

    /**
     * A reply without data leaves the screen as it was.
     */
    fun fetchBundleCourses(courseId: String) {
        compositeDisposable.add(
            dataManager.fetchStoreBundleCourses(dataManager.getAccessToken(), courseId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response -> response.data?.let { mvpView?.onBundleSelected(it) } }, { })
        )
    }

    /**
     * The chosen ids go as one compact text in the set's own order: a set holding 3 and 7 prints
     * as "[3, 7]" and is sent as "[3,7]". A null set sends null.
     */
    fun fetchCoupons(courseId: String, selectedCourseIds: HashSet<Int>?) {
        compositeDisposable.add(
            dataManager.fetchStoreCoupons(dataManager.getAccessToken(), courseId,
                selectedCourseIds?.toString()?.replace(" ", ""))
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ mvpView?.onCouponDataReceived(it) }, {
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    fun createOrder(courseIds: HashSet<Int?>, orderId: String?, redemptionId: String?, amount: Long?,
                    couponCode: String?, couponApplied: Int) {
        // The dialog is shown before the body is built and dismissed on either outcome.
        mvpView?.showProgressDialog()
        val body = JsonObject().apply {
            // Null ids are dropped, so the array holds only real course ids.
            add("courseIds", JsonArray().apply { courseIds.filterNotNull().forEach { add(it) } })
            addProperty("orderId", orderId)
            addProperty("redemptionId", redemptionId)
            addProperty("amount", amount)
            addProperty("couponCode", couponCode)
            addProperty("isCouponApplied", couponApplied)
        }
        compositeDisposable.add(
            dataManager.createStoreOrder(dataManager.getAccessToken(), body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.dismissProgressDialog()
                    val order = it.data
                    // Takes orderId from the reply's data object and also passes the whole object
                    // as text.
                    mvpView?.onOrderCreated(order?.get("orderId")?.asString.orEmpty(), order.toString())
                }, {
                    mvpView?.dismissProgressDialog()
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    fun verifyPayment(orderId: String, paymentId: String, amount: Long, state: String?, couponApplied: Int,
                      redemptionId: String?, couponCode: String?) {
        mvpView?.showProgressDialog()
        val body = JsonObject().apply {
            addProperty("paymentId", paymentId)
            addProperty("amount", amount)
            addProperty("state", state)
            addProperty("isCouponApplied", couponApplied)
            addProperty("redemptionId", redemptionId)
            addProperty("couponCode", couponCode)
        }
        // The order id goes as the call's own argument and is not repeated in the body.
        compositeDisposable.add(
            dataManager.verifyStoreOrder(dataManager.getAccessToken(), orderId, body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.dismissProgressDialog()
                    // Only a successful reply calls finishWithSuccess; a failure calls onError
                    // instead.
                    mvpView?.finishWithSuccess()
                }, {
                    mvpView?.dismissProgressDialog()
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }
}
