/*
 * Adds two callbacks to the shared coupon selection ones. One delivers a student page together
 * with whether it replaces the list. The other delivers the coupon returned after its students
 * were updated.
 */
package qg

import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel

/** The private coupon's students step as its presenter sees it. */
interface CouponStudentSelectionView : coursecontract.CouponSelectionView {
    fun onStudentsLoaded(isRefresh: Boolean, couponSelectionModel: CouponSelectionModel)
    fun onCouponStudentsUpdated(couponRes: CouponBaseModel?)
}
