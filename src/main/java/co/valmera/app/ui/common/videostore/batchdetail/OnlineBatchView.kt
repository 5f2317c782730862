/*
 * Declares a presenter contract over a LoadingScreenView with order and purchase calls shaped like
 * BatchOrderView's, but without showLoading or setCourseVisible. It adds calls for opening a batch
 * detail, setting item count, price and tab position, showing an empty state and listing resell
 * permissions.
 */
package co.valmera.app.ui.common.videostore.batchdetail

import co.valmera.app.data.model.videostore.overview.ResellPermissionModel

import d9.BasePresenter2
import d9.LoadingScreenView

import java.util.ArrayList

interface OnlineBatchView<V> : BasePresenter2<V> where V : LoadingScreenView {
    fun showError(tabflag: Int?, error: String)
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
     * installmentId comes before resellIds here, the reverse of BatchOrderView, so calls written
     * with named arguments carry over between the two unchanged.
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
        installmentId: Int? = -1,
        resellIds: ArrayList<Int>? = null
    )

    /**
     * Unlike getOrderIdV2 and purchaseCourse, this method has no defaults, and resellId is a
     * non-null list, so every argument must be supplied.
     */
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

    fun openBatchDetail(batchId: Int)
    fun setItemCount(tabId: Int, itemCount: Int)
    fun setItemPrice(tabId: Int, itemCount: Int)
    fun setTabPosition(batchId: Int, position: Int)
    fun showEmptyState(tabId: Int)

    fun showResellPermissions(tabflag: Int, belongsToList: ArrayList<ResellPermissionModel>)
}
