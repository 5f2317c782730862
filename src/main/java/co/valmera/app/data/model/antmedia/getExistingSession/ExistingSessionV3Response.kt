package co.valmera.app.data.model.antmedia.getExistingSession

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The live services' answer to reading a live session. */
class ExistingSessionV3Response(
    @Expose @SerializedName("data") var existingData: ExistingDataV3
)
