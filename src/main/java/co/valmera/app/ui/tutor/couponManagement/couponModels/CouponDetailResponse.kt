/*
 * Holds the details reply: plain fields for the name, texts, discount and dates, and a Label
 * object wherever a shown text comes with a colour or a label with a value.
 */
package co.valmera.app.ui.tutor.couponManagement.couponModels

/** A coupon's details screen as the server lays it out: labels, status, dates and count rows. */
class CouponDetailResponse {
    var data: Data? = null

    class Data {
        var name: String? = null
        var title: String? = null
        var subtitle: String? = null
        var description: String? = null
        /**
         * A Float, null when the reply has no discount.
         */
        var discount: Float? = null
        var tag: Label? = null
        var couponType: Label? = null
        var status: Label? = null
        var couponCode: Label? = null
        var startDate: String? = null
        var endDate: String? = null
        /**
         * One Label per count row, in the order received; null when the reply has none.
         */
        var counts: ArrayList<Label>? = null
    }

    /** A shown text with its colour, or a label with its value. */
    class Label {
        var text: String? = null
        var color: String? = null
        var value: String? = null
        var label: String? = null
    }
}
