/*
 * Parses the home screen's setup under "data": the tab list, the help contact, a subscription card
 * reused from FixedModel, and the reviewer flag as a nullable int.
 */
package co.valmera.app.data.model.tabs

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.dynamiccards.Fixed.FixedModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The home's tabs, with the call-help contact, the subscription card and the reviewer flag. */
class BottomTabsResponse : BaseResponseModel() {
    @Expose @SerializedName("data") var data: Data? = null

    class Data {
        /**
         * Keeps the order of the JSON array.
         */
        @Expose @SerializedName("tabs") var tabs: ArrayList<BottomTabs>? = null
        @Expose @SerializedName("callHelp") var callHelp: CallHelpModel? = null
        @Expose @SerializedName("subscription") var subscription: FixedModel? = null
        @Expose @SerializedName("isReviewer") var isReviewer: Int? = null
    }
}
