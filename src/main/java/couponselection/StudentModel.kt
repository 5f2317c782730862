/*
 * Student fields as parsed from the server; any of them may be null.
 */
package couponselection

/** A student as the coupon screens list them. */
class StudentModel {
    var id: String? = null
    var name: String? = null
    var mobile: String? = null
    var imageUrl: String? = null
}
