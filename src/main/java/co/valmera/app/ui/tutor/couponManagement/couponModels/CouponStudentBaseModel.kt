/*
 * The page sits under data.couponData: totalCount is the overall number of students, while users
 * holds only this page's entries.
 */
package co.valmera.app.ui.tutor.couponManagement.couponModels

import couponselection.BaseUserModel

/** One page of the students a coupon is for, with their total. */
class CouponStudentBaseModel {
    var data: Data? = null

    class Data {
        var couponData: CouponData? = null
    }

    class CouponData {
        var totalCount: Int? = null
        var users: ArrayList<BaseUserModel>? = null
    }
}
