/*
 * Maps the batch detail that fetchOnlineBatch wraps in a DataResponse: the batch name, its tabs
 * with their item counts, and the reseller rights as ResellPermissionModel rows. @SerializedName
 * binds each property to its JSON key, so a property can be renamed without breaking parsing.
 */
package co.valmera.app.data.model.videostore.overview

import com.google.gson.annotations.SerializedName

/** A purchased course's batch detail: its name, its tabs and the rights a reseller has. */
class OnlineBatchModel {
    @SerializedName("name")
    var name: String? = null

    @SerializedName("tabs")
    var tabs: ArrayList<Tab>? = null

    @SerializedName("resellPermissions")
    var resellPermissions: ArrayList<ResellPermissionModel>? = null

    class Tab {
        @SerializedName("id")
        var id: Int = -1

        @SerializedName("name")
        var name: String? = null

        @SerializedName("itemCount")
        var itemCount: Int = 0
    }
}
