/*
 * Gson fills CategoryResponseModel from the category listing, with one CategoryResponse under
 * data. SaveResponse is read on its own, not through data.
 */
package co.valmera.app.data.model.chatV2

import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The server's answer for the interest categories: a heading and the categories of one level. */
class CategoryResponseModel {
    @Expose @SerializedName("data") var data: CategoryResponse? = null

    class CategoryResponse {
        @Expose @SerializedName("heading") var heading: String? = null
        @Expose @SerializedName("subHeading") var subHeading: String? = null
        /**
         * Null when the key is absent, so callers check before iterating.
         */
        @Expose @SerializedName("categories") var categories: ArrayList<Category>? = null
    }

    /** The answer to saving a choice: a message for the thank-you dialog and where to go next. */
    class SaveResponse {
        @Expose @SerializedName("message") var message: String? = null
        @Expose @SerializedName("deeplink") var deeplink: DeeplinkModel? = null
    }
}
