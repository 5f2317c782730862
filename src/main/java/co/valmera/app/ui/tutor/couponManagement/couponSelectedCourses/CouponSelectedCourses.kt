package co.valmera.app.ui.tutor.couponManagement.couponSelectedCourses

import co.valmera.app.R
import co.valmera.app.ui.tutor.couponManagement.couponListing.CouponRecordsActivity

/** The courses a coupon is for. */
class CouponSelectedCourses : CouponRecordsActivity(R.string.eligible_courses, "courses")
