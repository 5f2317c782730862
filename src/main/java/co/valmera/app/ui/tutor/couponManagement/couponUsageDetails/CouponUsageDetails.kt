package co.valmera.app.ui.tutor.couponManagement.couponUsageDetails

import co.valmera.app.R
import co.valmera.app.ui.tutor.couponManagement.couponListing.CouponRecordsActivity

/** Who redeemed a coupon, on which course. */
class CouponUsageDetails : CouponRecordsActivity(R.string.coupon_usage_details, "usages")
