/*
 * Unwraps a lead creation answer. The data object holds lead_link, a String that stays null when
 * the key or data is absent.
 */
package co.valmera.app.data.model.payments.ezcredit

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CreateLeadResponse : BaseResponseModel() {
    @Expose @SerializedName("data") var data: Data? = null

    class Data {
        @Expose @SerializedName("lead_link") var lead_link: String? = null
    }
}
