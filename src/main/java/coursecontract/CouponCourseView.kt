package coursecontract

import co.valmera.app.data.model.videostore.course.CourseListModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import genericfilter.GenericFiltersModel

/** The coupon's courses step as its presenter sees it. */
interface CouponCourseView : mvp.MvpPresenter {
    fun onCoursesLoaded(isFresh: Boolean, content: CourseListModel)
    fun onFiltersLoaded(filtersResponseModel: GenericFiltersModel)
    fun onCouponCreated(couponBaseModel: CouponBaseModel?)
    fun onCouponUpdateSuccess(couponCreateModel: CouponBaseModel?)
}
