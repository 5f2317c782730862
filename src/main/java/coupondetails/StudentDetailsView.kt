/*
 * The callback for StudentDetailsPresenter. isRefresh tells the screen to replace its list rather
 * than append a page.
 */
package coupondetails

import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponStudentBaseModel

/** The list of a coupon's students as its presenter sees it. */
interface StudentDetailsView : mvp.ScreenView {
    fun onStudentListLoaded(isRefresh: Boolean, model: CouponStudentBaseModel?)
}
