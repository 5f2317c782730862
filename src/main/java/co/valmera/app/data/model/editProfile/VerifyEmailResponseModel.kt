/*
 * Extends BaseResponseModel with data.exists, a nullable Int rather than a Boolean, saying whether
 * the email is taken.
 */
package co.valmera.app.data.model.editProfile

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** Whether an email is already some user's, asked before a profile moves to it. */
class VerifyEmailResponseModel : BaseResponseModel() {
    @Expose @SerializedName("data") var data: Data? = null

    class Data {
        /**
         * Null when the key is absent.
         */
        @Expose @SerializedName("exists") var exists: Int? = null
    }
}
