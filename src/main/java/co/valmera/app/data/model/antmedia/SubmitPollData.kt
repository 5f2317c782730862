package co.valmera.app.data.model.antmedia

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A student's answer to a live poll, as it is sent to the server. */
class SubmitPollData(
    @Expose @SerializedName("pollId") var pollId: String? = null,
    @Expose @SerializedName("sessionId") var sessionId: String? = null,
    @Expose @SerializedName("userId") var userId: String = "",
    @Expose @SerializedName("optionIndex") var optionIndex: String = "",
    @Expose @SerializedName("roomId") var roomId: String = ""
)
