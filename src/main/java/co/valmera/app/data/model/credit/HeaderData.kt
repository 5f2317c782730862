/*
 * Remaining SMS and email counts as nullable Longs, and the live-credit count as a string.
 */
package co.valmera.app.data.model.credit

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** What is left of each kind of credit. */
class HeaderData {
    @Expose @SerializedName("smsCount") var smsCount: Long? = null
    @Expose @SerializedName("emailCount") var emailCount: Long? = null
    @Expose @SerializedName("liveCreditCount") var liveCreditCount: String? = null
}
