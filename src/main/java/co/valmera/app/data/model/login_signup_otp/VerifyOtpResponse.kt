/*
 * Maps the OTP check answer with Gson into read-only fields. Both data and isNewUser are nullable,
 * so a missing key leaves each null rather than failing.
 */
package co.valmera.app.data.model.login_signup_otp

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** Answer of an OTP check: the signed-in user with the session tokens, or a contact still to sign up. */
class VerifyOtpResponse : BaseResponseModel() {
    @Expose @SerializedName("data") val data: AllUserData? = null
    @Expose @SerializedName("isNewUser") val isNewUser: Int? = null
}
