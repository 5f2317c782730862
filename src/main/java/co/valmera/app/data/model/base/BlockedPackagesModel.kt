/*
 * Gson fills two lists of package names under "data". Data and both lists start built and empty,
 * so an answer lacking either key yields empty lists rather than null.
 */
package co.valmera.app.data.model.base

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** Apps the organisation blocks while its content is open. */
class BlockedPackagesModel : BaseResponseModel() {
    @Expose @SerializedName("data") var data: Data = Data()

    class Data {
        @Expose @SerializedName("blockedPackages") var blockedPackages: ArrayList<String> = ArrayList()
        @Expose @SerializedName("cmsBlockedPackages") var cmsBlockedPackages: ArrayList<String> = ArrayList()
    }
}
