/*
 * Unwraps a user details answer, where data.responseData holds the AllUserData record. Both levels
 * are val and nullable, so a missing key leaves them null.
 */
package co.valmera.app.data.model.login_signup_otp

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UserDetailsResponse : BaseResponseModel() {
    @Expose @SerializedName("data") val data: Data? = null

    class Data {
        @Expose @SerializedName("responseData") val responseData: AllUserData? = null
    }
}
