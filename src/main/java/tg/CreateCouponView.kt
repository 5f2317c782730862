/*
 * The two answers to a code check: the code is free, or the given coupon already holds it.
 */
package tg

import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel

/** The coupon's name, code and limits step as its presenter sees it. */
interface CreateCouponView : mvp.ScreenView {
    fun onCouponCodeChecked(couponCode: String)
    fun onCouponCodeUnavailable(couponModel: CouponBaseModel)
}
