/*
 * Holds the fee settings response; feeSettings starts as an empty FeeSettings, which stays in
 * place when the JSON omits the key.
 */
package co.valmera.app.data.model.payments.settings

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class FeeSettingsModel : BaseResponseModel() {
    @Expose @SerializedName("feeSettings") var feeSettings: FeeSettings = FeeSettings()
}
