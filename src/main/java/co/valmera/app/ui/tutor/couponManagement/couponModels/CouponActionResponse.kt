/*
 * A plain mutable holder for the reply; both flags stay null when the reply leaves them out.
 */
package co.valmera.app.ui.tutor.couponManagement.couponModels

/** The server's answer to a change of a coupon: its result, and whether it was deleted. */
class CouponActionResponse {
    var data: Data? = null

    class Data {
        var result: Boolean? = null
        var deleted: Boolean? = null
    }
}
