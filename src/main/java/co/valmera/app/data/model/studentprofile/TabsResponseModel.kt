/*
 * Parses a profile's tab list together with the owner's MetaData, and separately the rows of one
 * tab as ProfileTabItem entries.
 */
package co.valmera.app.data.model.studentprofile

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A profile's tabs and whose profile it is: {"data": {"metaData", "tabs"}}. */
class TabsResponseModel {
    @Expose @SerializedName("data") var data: TabsResponse? = null

    class TabsResponse {
        /**
         * Declared lateinit, so reading it before Gson sets it, or when the response lacks
         * metaData, throws UninitializedPropertyAccessException.
         */
        @Expose @SerializedName("metaData") lateinit var metaData: MetaData
        /**
         * Empty, never null, when the key is absent.
         */
        @Expose @SerializedName("tabs") var tabs: ArrayList<Tab> = ArrayList()
    }
}

/** One row of a profile tab's list: {"title", "subtitle"}. */
class ProfileTabItem {
    @Expose @SerializedName("title") var title: String? = null
    @Expose @SerializedName("subtitle") var subtitle: String? = null
}

/** A profile tab's rows: {"data": [...]}. */
class ProfileTabItemsResponse {
    @Expose @SerializedName("data") var data: ArrayList<ProfileTabItem>? = null
}
