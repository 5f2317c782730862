/*
 * Extends BaseResponseModel with a data object that holds the HTML heading and the video list,
 * each video an id, a title and a thumbnail.
 */
package co.valmera.app.data.model.counselling

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** One page of counselling videos, with the heading (HTML) shown above them. */
class CounsellingModel : BaseResponseModel() {
    @Expose
    @SerializedName("data")
    var counsellingData: CounsellingData? = null

    class CounsellingData {
        @Expose
        @SerializedName("heading")
        var heading: String? = null

        /**
         * A read-only List; null when the response has no videosList key.
         */
        @Expose
        @SerializedName("videosList")
        var videosList: List<CounsellingVideo>? = null
    }

    class CounsellingVideo {
        /**
         * 0 when the key is absent.
         */
        @Expose
        @SerializedName("id")
        var id: Int = 0

        @Expose
        @SerializedName("title")
        var title: String? = null

        @Expose
        @SerializedName("thumbnail")
        var thumbnail: String? = null
    }
}
