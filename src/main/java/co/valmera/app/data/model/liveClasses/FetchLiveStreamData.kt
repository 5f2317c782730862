/*
 * Maps the live-hours figures from JSON. Every field is nullable, so any value the server omits
 * reads as null.
 */
package co.valmera.app.data.model.liveClasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The pricing of live-class hours and what is left. */
class FetchLiveStreamData {
    /**
     * durationLeft arrives as a String, while minimumLive is a Long and the costs are Floats.
     */
    @Expose @SerializedName("durationLeft") var durationLeft: String? = null
    @Expose @SerializedName("minimumLive") var minimumLive: Long? = null
    @Expose @SerializedName("perLiveCost") var perLiveCost: Float? = null
    @Expose @SerializedName("tax") var tax: Float? = null
    @Expose @SerializedName("negativeCredits") var negativeCredits: Int? = null
    @Expose @SerializedName("text") var text: String? = null
}
