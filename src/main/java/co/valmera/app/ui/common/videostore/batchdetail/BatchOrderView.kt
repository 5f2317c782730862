/*
 * Declares the order and payment calls of a presenter typed over a view bound to
 * LoadingScreenView: showing loading and errors, getting an order id (two signatures), completing
 * a purchase, toggling a course's visibility by position and placing an order. It holds signatures
 * only, and the implementation supplies all behaviour.
 */
package co.valmera.app.ui.common.videostore.batchdetail

import d9.BasePresenter2
import d9.LoadingScreenView

import java.util.ArrayList

interface BatchOrderView<V> : BasePresenter2<V> where V : LoadingScreenView {
    fun showLoading(tabId: Int)
    fun showError(tabflag: Int?, error: String)
    /**
     * The -1 defaults for couponDiscountAmount and installmentId apply to callers going through
     * this interface. Kotlin overrides inherit these defaults and cannot redeclare them.
     */
    fun getOrderId(
        orderId: Int,
        orderType: String,
        price: Long?,
        batchName: String,
        batchId: Int,
        couponDiscountAmount: Int? = -1,
        installmentId: Int? = -1
    )

    fun getOrderIdV2(
        orderId: String,
        orderType: Int,
        itemType: String,
        price: Long?,
        batchName: String,
        batchId: Int,
        couponDiscountAmount: Int? = -1,
        couponCode: String?,
        installmentId: Int? = -1,
        resellIds: ArrayList<Int>? = null
    )

    /**
     * Here resellIds comes before installmentId, the reverse of OnlineBatchView.purchaseCourse, so
     * positional arguments do not carry over between the two.
     */
    fun purchaseCourse(
        orderId: String,
        paymentId: String?,
        amount: Long,
        isCourseFree: Boolean,
        pk: String?,
        currency: String?,
        orderType: Int,
        couponCode: String?,
        signature: String?,
        resellIds: ArrayList<Int>? = null,
        installmentId: Int? = -1
    )

    fun setCourseVisible(pos: Int, isVisible: Boolean)
    fun placeOrder(
        tab: Int,
        batchId: String,
        batchPrice: Long?,
        batchName: String?,
        couponDiscountAmount: Int,
        couponCode: String?,
        couponId: Int?,
        installmentId: Int?,
        resellId: ArrayList<Int>
    )
}
