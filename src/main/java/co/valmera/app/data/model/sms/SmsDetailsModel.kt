/*
 * Parses pack pricing and balance under "data". smsLeft, tax and averageSmsConsumed are nullable,
 * so a missing value stays distinct from zero. minimumSMS and perSmsCost default to 0 instead.
 */
package co.valmera.app.data.model.sms

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The pricing of an SMS (or email) pack and what is left: {"data": {...}}. */
class SmsDetailsModel : BaseResponseModel() {
    @Expose @SerializedName("data") var data: SmsDetailsData? = null

    class SmsDetailsData {
        @Expose @SerializedName("smsLeft") var smsLeft: Long? = null
        /**
         * 0 when absent, so a caller that uses it as a floor applies none.
         */
        @Expose @SerializedName("minimumSMS") var minimumSMS: Long = 0
        /** The price of one message in paise. */
        @Expose @SerializedName("perSmsCost") var perSmsCost: Float = 0f
        @Expose @SerializedName("tax") var tax: Float? = null
        @Expose @SerializedName("text") var text: String? = null
        @Expose @SerializedName("averageSmsConsumed") var averageSmsConsumed: Int? = null
    }
}
