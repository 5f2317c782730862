/*
 * Every field is nullable and starts as null, so each reader must handle a missing value.
 */
package co.valmera.app.ui.tutor.couponManagement.couponModels

/** A saved coupon as the server lists it and the edit steps fill their fields from it. */
class CouponListModel {
    var name: String? = null
    /**
     * Sent as PARAM_COUPON_CODE when a row in the coupon list is tapped.
     */
    var code: String? = null
    var couponType: String? = null
    var discountType: String? = null
    var amount: Float? = null
    var maxAmount: Float? = null
    var startDateTime: String? = null
    var endDateTime: String? = null
    var minimumCartValueAllowed: Float? = null
    var applicableToAllCourses: Boolean? = null
    var totalLimit: Int? = null
    var userLimit: Int? = null
    var visible: Boolean? = null
    var active: Boolean? = null
    /** The signed-in tutor may change it (they created it). */
    var isEditable: Boolean? = null
    /**
     * Shown as the third part of each row in the coupon list.
     */
    var status: String? = null
}
