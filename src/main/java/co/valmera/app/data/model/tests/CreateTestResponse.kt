/*
 * Parses the create-test response: under "data", the created test as a TestBaseModel and its
 * sharing data. Both, and data itself, are nullable, so callers check each one before use.
 */
package co.valmera.app.data.model.tests

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** {"data": {"test": the test as created, "sharing": the share card for it}}. */
class CreateTestResponse : BaseResponseModel() {
    @Expose @SerializedName("data") var data: Data? = null

    class Data {
        @Expose @SerializedName("test") var test: TestBaseModel? = null
        @Expose @SerializedName("sharing") var sharing: AppSharingData? = null
    }
}
