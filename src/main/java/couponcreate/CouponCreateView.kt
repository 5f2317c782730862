/*
 * Callbacks that CouponCreatePresenter makes once a percentage check or a saved coupon load
 * finishes.
 */
package couponcreate

import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel

/** The first coupon step (discount kind, amount and dates) as its presenter sees it. */
interface CouponCreateView : mvp.ScreenView {
    fun onPercentAmountValidated(valid: Boolean?)
    fun onCouponDetailsLoaded(couponBaseModel: CouponBaseModel?)
}
