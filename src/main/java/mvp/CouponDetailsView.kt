/*
 * Results a coupon presenter hands to its screen: the details, a status change with an error flag
 * and isActive, and a field update tagged by an Int.
 */
package mvp

import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponActionResponse
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponDetailResponse

/** A coupon's details screen as its presenter sees it. */
interface CouponDetailsView : ScreenView {
    fun onCouponDetailsFetched(couponDetailResponse: CouponDetailResponse?)
    fun onCouponStatusChanged(response: CouponActionResponse?, isError: Boolean?, isActive: Boolean)
    fun onCouponFieldUpdated(data: CouponActionResponse?, i: Int)
}
