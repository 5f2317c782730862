package co.valmera.app.data.model.hms.responseModel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The server's answer to asking where a live session's stream plays: its address. */
class HmsStreamUrlResponse(
    @Expose @SerializedName("data") var data: String? = null
)
