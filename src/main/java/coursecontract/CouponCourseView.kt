/*
 * Adds to the shared selection callbacks a page of courses and the answer to a course selection
 * update.
 */
package coursecontract

import co.valmera.app.data.model.videostore.course.CourseListModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel

/** The coupon's courses step as its presenter sees it. */
interface CouponCourseView : CouponSelectionView {
    /**
     * isFresh is true when the page replaces the list rather than extending it.
     */
    fun onCoursesLoaded(isFresh: Boolean, content: CourseListModel)
    fun onCouponUpdateSuccess(couponCreateModel: CouponBaseModel?)
}
