/*
 * Maps the tutor home's extra JSON into Data, beneath BaseResponseModel's common fields; each part
 * of Data is null when the server omits it.
 */
package co.valmera.app.data.model.home

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.ToolbarItem
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * What the tutor home shows besides its tabs: toolbar icons, a share invitation, terms to accept,
 * and whether interest categories or a feedback question wait for the user.
 */
class HomeDataResponse : BaseResponseModel() {
    /**
     * Null when the body has no data key, so callers must handle a missing Data before reading any
     * part.
     */
    @Expose @SerializedName("data") var data: Data? = null

    class Data {
        @Expose @SerializedName("toolbarItems") var toolbarItems: ArrayList<ToolbarItem>? = null
        @Expose @SerializedName("appSharing") var appSharing: AppSharingData? = null
        @Expose @SerializedName("termsAndConditions") var termsAndConditions: TermsModel? = null
        /**
         * These pending flags are nullable Ints rather than Booleans, so a missing key reads as
         * null, distinct from any number the server sends.
         */
        @Expose @SerializedName("isCategoryPending") var isCategoryPending: Int? = null
        @Expose @SerializedName("isFeedbackPending") var isFeedbackPending: Int? = null
    }

    /**
     * Holds the title and text of the terms the user accepts; both are nullable.
     */
    class TermsModel {
        @Expose @SerializedName("title") var title: String? = null
        @Expose @SerializedName("text") var text: String? = null
    }
}
