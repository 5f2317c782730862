package co.valmera.app.ui.tutor.couponManagement.couponHistory

import co.valmera.app.R
import co.valmera.app.ui.tutor.couponManagement.couponListing.CouponRecordsActivity

/** What was done to a coupon, newest first. */
class CouponHistory : CouponRecordsActivity(R.string.coupon_history, "history")
