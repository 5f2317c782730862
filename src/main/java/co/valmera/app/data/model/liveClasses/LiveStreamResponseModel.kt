/*
 * Wraps the live-stream data in the shared response base. The data field stays null when the
 * answer carries none.
 */
package co.valmera.app.data.model.liveClasses

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** {"data": live-hours pricing}. */
class LiveStreamResponseModel : BaseResponseModel() {
    @Expose @SerializedName("data") var data: FetchLiveStreamData? = null
}
