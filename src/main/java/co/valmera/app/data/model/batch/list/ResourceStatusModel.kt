/*
 * Gson reads the key at the top level and the video status inside resourceStatusData; both stay
 * null when absent.
 */
package co.valmera.app.data.model.batch.list

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** Whether a batch video may be played now, with its YouTube key. */
class ResourceStatusModel : BaseResponseModel() {
    @Expose @SerializedName("youtubeKey") var youtubeKey: String? = null
    @Expose @SerializedName("resourceStatusData") var resourceStatusData: ResourceStatusData? = null

    class ResourceStatusData {
        /**
         * Nullable, so an answer without a status gives null rather than a number.
         */
        @Expose @SerializedName("videoStatus") var videoStatus: Int? = null
    }
}
