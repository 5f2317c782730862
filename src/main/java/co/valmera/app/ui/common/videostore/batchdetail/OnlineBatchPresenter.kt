/*
 * Loads a batch detail and passes it to the attached screen, and runs the two-step purchase.
 * placeOrder creates the order on the server and sends the screen to checkout; purchaseCourse
 * verifies the payment and reloads the detail. Every request runs on the io scheduler, answers on
 * the ui scheduler and is added to compositeDisposable. Each screen call goes through mvpView?.,
 * so nothing is called when no screen is attached.
 */
package co.valmera.app.ui.common.videostore.batchdetail

import android.os.Bundle
import co.valmera.app.data.model.videostore.overview.ResellPermissionModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.Gson
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import java.util.ArrayList

/**
 * Drives a purchased course's batch detail: loads it from the server, moves between its tabs,
 * and places and verifies an order for it.
 */
class OnlineBatchPresenter(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<OnlineBatchDetailActivity>(dataManager, schedulerProvider, compositeDisposable),
    OnlineBatchView<OnlineBatchDetailActivity> {

    /**
     * The screen reads this each time it rebuilds its tabs, so a reload keeps the tab last set
     * through setTabPosition.
     */
    var tabPosition = 0
        private set
    /**
     * Last count and price reported for each tab id.
     */
    private val itemCounts = HashMap<Int, Int>()
    private val itemPrices = HashMap<Int, Int>()

    override fun openBatchDetail(batchId: Int) {
        mvpView?.showProgressDialog()
        compositeDisposable.add(
            dataManager.fetchOnlineBatch(dataManager.getAccessToken(), batchId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    mvpView?.dismissProgressDialog()
                    // A response without data only hides the progress dialog.
                    val model = response.data ?: return@subscribe
                    // The tabs must exist before the loop below, because showItemCount finds tabs
                    // by id and showBatchDetail clears the empty set.
                    mvpView?.showBatchDetail(model)
                    model.tabs?.forEach { tab ->
                        setItemCount(tab.id, tab.itemCount)
                        if (tab.itemCount == 0) showEmptyState(tab.id)
                    }
                }, {
                    mvpView?.dismissProgressDialog()
                    // The message comes from RetrofitException, or is empty when it has none.
                    showError(null, RetrofitException.from(it).getErrorMessage().orEmpty())
                })
        )
    }

    override fun setItemCount(tabId: Int, itemCount: Int) {
        itemCounts[tabId] = itemCount
        mvpView?.showItemCount(tabId, itemCount)
    }

    override fun setItemPrice(tabId: Int, itemCount: Int) {
        itemPrices[tabId] = itemCount
    }

    override fun setTabPosition(batchId: Int, position: Int) {
        tabPosition = position
        mvpView?.selectTab(position)
    }

    override fun showEmptyState(tabId: Int) {
        mvpView?.showEmptyTab(tabId)
    }

    override fun showError(tabflag: Int?, error: String) {
        mvpView?.onError(error)
    }

    override fun showResellPermissions(tabflag: Int, belongsToList: ArrayList<ResellPermissionModel>) {
        mvpView?.openResellPermissions(belongsToList)
    }

    override fun placeOrder(
        tab: Int, batchId: String, batchPrice: Long?, batchName: String?, couponDiscountAmount: Int,
        couponCode: String?, couponId: Int?, installmentId: Int?, resellId: ArrayList<Int>
    ) {
        // No request is sent without an attached screen.
        val courseId = mvpView?.getCourseId() ?: return
        // Gson writes a null coupon code, coupon id or instalment as JSON null; resellIds becomes
        // an array such as [3, 5].
        val body = JsonObject().apply {
            addProperty("batchId", batchId)
            addProperty("amount", batchPrice)
            addProperty("couponCode", couponCode)
            addProperty("couponId", couponId)
            addProperty("installmentId", installmentId)
            add("resellIds", Gson().toJsonTree(resellId))
        }
        mvpView?.showProgressDialog()
        // The progress dialog is shown before the request and hidden on both success and failure.
        compositeDisposable.add(
            dataManager.placeCourseOrder(dataManager.getAccessToken(), courseId, body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.dismissProgressDialog()
                    val order = it.getAsJsonObject("data")
                    // The batch id is passed as a number, or -1 when it is not one; for example
                    // "12" gives 12.
                    getOrderIdV2(order.get("orderId").asString, order.get("orderType").asInt, "COURSE", batchPrice,
                        batchName.orEmpty(), batchId.toIntOrNull() ?: -1, couponDiscountAmount, couponCode, installmentId, resellId)
                }, {
                    mvpView?.dismissProgressDialog()
                    showError(tab, RetrofitException.from(it).getErrorMessage().orEmpty())
                })
        )
    }

    override fun getOrderId(
        orderId: Int, orderType: String, price: Long?, batchName: String, batchId: Int,
        couponDiscountAmount: Int?, installmentId: Int?
    ) {
        // The string order type is parsed for the numeric type, 0 when it is not numeric, and is
        // also passed as the item type. For example, "2" gives 2 and "COURSE" gives 0.
        getOrderIdV2(orderId.toString(), orderType.toIntOrNull() ?: 0, orderType, price, batchName, batchId,
            couponDiscountAmount, null, installmentId, null)
    }

    override fun getOrderIdV2(
        orderId: String, orderType: Int, itemType: String, price: Long?, batchName: String, batchId: Int,
        couponDiscountAmount: Int?, couponCode: String?, installmentId: Int?, resellIds: ArrayList<Int>?
    ) {
        // A null price reaches checkout as 0.
        mvpView?.openCheckout(orderId, orderType, price ?: 0L, couponCode, installmentId, resellIds)
    }

    override fun purchaseCourse(
        orderId: String, paymentId: String?, amount: Long, isCourseFree: Boolean, pk: String?, currency: String?,
        orderType: Int, couponCode: String?, signature: String?, installmentId: Int?, resellIds: ArrayList<Int>?
    ) {
        val courseId = mvpView?.getCourseId() ?: return
        val body = JsonObject().apply {
            addProperty("paymentId", paymentId)
            addProperty("amount", amount)
            addProperty("isCourseFree", isCourseFree)
            addProperty("orderType", orderType)
            addProperty("signature", signature)
        }
        mvpView?.showProgressDialog()
        compositeDisposable.add(
            dataManager.verifyCourseOrder(dataManager.getAccessToken(), courseId, orderId, body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.dismissProgressDialog()
                    it.message?.let { message -> mvpView?.showToast(message) }
                    // Reloads the detail after a verified order; tabPosition is kept, so the same
                    // tab is selected again.
                    openBatchDetail(courseId)
                }, {
                    mvpView?.dismissProgressDialog()
                    showError(null, RetrofitException.from(it).getErrorMessage().orEmpty())
                })
        )
    }

    /** A call that failed on an expired session is replayed here: the batch detail is loaded again. */
    override fun retryApi(bundle: Bundle, action: String) {
        mvpView?.getCourseId()?.let { openBatchDetail(it) }
    }
}
