package co.valmera.app.data.model.hms.v3

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The server's answer to joining a live session through the live video service. */
class JoinHmsSessionResponseV3 {
    @Expose @SerializedName("data") var data: Data = Data()

    class Data {
        @Expose @SerializedName("hms") var hms: Hms = Hms()
    }

    class Hms {
        @Expose @SerializedName("hlsUrl") var hlsUrl: String? = null
        @Expose @SerializedName("hybridSession") var hybridSession: Boolean = false
    }
}
