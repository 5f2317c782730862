/*
 * Extends BaseResponseModel with data holding the batch info as one string and the list of
 * EnquiryActivity rows.
 */
package co.valmera.app.data.model.enquiry

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** An enquiry's activities, with the batches it was added to. */
class EnquiryListActivityModel : BaseResponseModel() {
    /**
     * The property name differs from the JSON key "data".
     */
    @Expose @SerializedName("data") var enquiryActivityModel: Data? = null

    class Data {
        @Expose @SerializedName("batchData") var batchData: String? = null
        @Expose @SerializedName("enquiryActivities") var enquiryActivities: ArrayList<EnquiryActivity>? = null
    }
}
