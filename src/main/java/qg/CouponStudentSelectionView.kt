package qg

import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import genericfilter.GenericFiltersModel

/** The private coupon's students step as its presenter sees it. */
interface CouponStudentSelectionView : mvp.MvpPresenter {
    fun onFiltersLoaded(genericFiltersModel: GenericFiltersModel)
    fun onStudentsLoaded(isRefresh: Boolean, couponSelectionModel: CouponSelectionModel)
    fun onCouponCreated(couponRes: CouponBaseModel?)
    fun onCouponStudentsUpdated(couponRes: CouponBaseModel?)
}
