/*
 * Maps the answers of fetchZoomSession and fetchZoomEntityData. ZoomSessionResponse extends the
 * shared response base with a data object, read as zoomData, that holds the meeting id and
 * signature, and either may be null.
 */
package co.valmera.app.data.model.zoomAuth

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A live session's joining details. */
class ZoomData {
    @Expose @SerializedName("meetingId") var meetingId: String? = null
    @Expose @SerializedName("signature") var signature: String? = null
}

class ZoomSessionResponse : BaseResponseModel() {
    @Expose @SerializedName("data") var zoomData: ZoomData? = null
}
