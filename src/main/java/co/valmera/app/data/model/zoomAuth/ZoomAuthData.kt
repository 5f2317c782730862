/*
 * Maps the answer of fetchZoomAuthAccess. ZoomAuthResponse adds a data object to the shared
 * response base, keeps it private and exposes it only through getZoomAuthData. The accessToken
 * inside may be null.
 */
package co.valmera.app.data.model.zoomAuth

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** Access granted to a live-session account. */
class ZoomAuthData {
    @Expose @SerializedName("accessToken") var accessToken: String? = null
}

class ZoomAuthResponse : BaseResponseModel() {
    @Expose @SerializedName("data") private var data: ZoomAuthData? = null

    fun getZoomAuthData() = data
}
