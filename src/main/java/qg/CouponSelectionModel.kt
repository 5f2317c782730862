/*
 * A plain holder for one page of users and their total count; every field is nullable and starts
 * as null.
 */
package qg

import couponselection.BaseUserModel

/** One page of the students a private coupon can be given to, with the total that match. */
class CouponSelectionModel {
    var selectionList: SelectionList? = null

    class SelectionList {
        var totalCount: Int? = null
        var users: ArrayList<BaseUserModel>? = null
    }
}
