/*
 * A row model filled from server JSON. Every part may be null, so readers such as
 * StudentDetailsAdapter use safe calls.
 */
package couponselection

/** A student row of the coupon screens, with the courses and batches the student is in. */
class BaseUserModel {
    var student: StudentModel? = null
    var courses: ArrayList<Named>? = null
    var batches: ArrayList<Named>? = null

    class Named {
        var name: String = ""
    }
}
