package co.valmera.app.data.model.common.deeplink

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The entity a live session belongs to, as deeplinks pass it in PARAM_LIST. */
class ParamList {
    @Expose @SerializedName("sessionId") var sessionId: String? = null
    @Expose @SerializedName("entityIds") var entityIds: String? = null
    @Expose @SerializedName("entityName") var entityName: String? = null
    @Expose @SerializedName("entityType") var entityType: String? = null
    @Expose @SerializedName("rejoin") var rejoin: Boolean? = null
}
