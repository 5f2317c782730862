package co.valmera.app.data.model.antmedia.getExistingSession

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The server's answer to reading a live session: the session as it stands. */
class ExistingSessionResponse(
    @Expose @SerializedName("data") var existingData: ExistingData = ExistingData()
)
