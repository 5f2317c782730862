/*
 * Wraps a single coupon in a response object; either level stays null when the reply leaves it
 * out.
 */
package co.valmera.app.ui.tutor.couponManagement.couponModels

/** The server's answer holding one coupon: read back, created, updated or a code taken. */
class CouponBaseModel {
    var response: Response? = null

    class Response {
        var coupon: CouponListModel? = null
    }
}
