/*
 * Maps a list of roadblock entries, each a category id, a creative and a deeplink, beneath
 * BaseResponseModel's common fields.
 */
package co.valmera.app.data.model.home

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** Full-screen in-app announcements; each category is shown once. */
class InAppRoadblockResponseModel : BaseResponseModel() {
    /**
     * Null when absent and possibly empty; entries keep the server's order.
     */
    @Expose @SerializedName("data") var data: ArrayList<InAppRoadblockDataModel>? = null

    class InAppRoadblockDataModel {
        @Expose @SerializedName("roadblockCategoryId") var roadblockCategoryId: String? = null
        @Expose @SerializedName("creative") var creative: String? = null
        @Expose @SerializedName("deeplink") var deeplink: DeeplinkModel? = null
    }
}
