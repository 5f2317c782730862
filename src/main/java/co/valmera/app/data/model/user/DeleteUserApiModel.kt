/*
 * Parses a page of registered users under "data". count is the number of matches across all pages
 * and users holds this page's rows; they default to 0 and an empty list.
 */
package co.valmera.app.data.model.user

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A page of registered users, with how many match in all. */
class DeleteUserApiModel : BaseResponseModel() {
    @Expose @SerializedName("data") var data: DeleteUsersData? = null

    class DeleteUsersData {
        @Expose @SerializedName("count") var count: Int = 0
        @Expose @SerializedName("users") var users: ArrayList<DeleteUserModel> = ArrayList()
    }
}
