/*
 * Gson fills these fields from the "data" object of an existing-session answer, reached through
 * ExistingSessionResponseV3. A key missing from the answer keeps its initial value, so the number
 * flags and the length read 0 and the texts read null.
 */
package co.valmera.app.data.model.antmedia.getExistingSession

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A session already made, as the live services give it back: its length, flags (1 or 0), title and stream. */
class ExistingDataV3 {
    @Expose @SerializedName("title") var title: String? = null
    /** The planned length of the session, in seconds. */
    @Expose @SerializedName("expectedDuration") var expectedDuration: Long = 0L
    @Expose @SerializedName("isWeb") var isWeb: Int = 0
    @Expose @SerializedName("isSchedule") var isSchedule: Int = 0
    @Expose @SerializedName("batchCode") var batchCode: String? = null
    /** What the session is for, by name (batch, course...). */
    @Expose @SerializedName("type") var type: String? = null
    /**
     * Unlike isWeb and isSchedule, this flag arrives as a JSON boolean rather than as a number.
     */
    @Expose @SerializedName("isLocalLogEnabled") var isLocalLogEnabled: Boolean = false
    @Expose @SerializedName("streamKey") var streamKey: String? = null
}
