package co.valmera.app.data.model.hms.responseModel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The server's answer to joining a live session: where to watch it and whether it is hybrid. */
class JoinHMSSessionResponseModel {
    @Expose @SerializedName("data") var data: Data = Data()

    class Data {
        @Expose @SerializedName("hlsUrl") var hlsUrl: String? = null
        @Expose @SerializedName("hybridSession") var hybridSession: Boolean = false
    }
}
