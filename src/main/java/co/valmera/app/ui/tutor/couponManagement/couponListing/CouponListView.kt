/*
 * Adds to ScreenView the one callback CouponListPresenter makes when coupons arrive.
 */
package co.valmera.app.ui.tutor.couponManagement.couponListing

import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListModel

/** The coupon list as its presenter sees it. */
interface CouponListView : mvp.ScreenView {
    fun onCouponsLoaded(coupons: List<CouponListModel>)
}
