/*
 * Parses coupons without annotations, so keys must equal the property names. Each coupon has a
 * code and price rows given as display strings, and the label holds the submit button's text and a
 * nullable Long value.
 */
package co.valmera.app.data.model.videostore.overview

/** The price rows and the amount to pay for a course with the bundle courses chosen. */
class CourseCouponsModel {
    var data: Data? = null

    class Data {
        var couponsList: ArrayList<Coupon>? = null
        var label: Label? = null
    }

    class Coupon {
        var code: String? = null
        var priceDetails: ArrayList<PriceRow>? = null
    }

    /** One line of the price breakdown. */
    class PriceRow {
        var text: String? = null
        var value: String? = null
    }

    class Label {
        var submitButton: SubmitButton? = null
    }

    class SubmitButton {
        var text: String? = null
        var value: Long? = null
    }
}
