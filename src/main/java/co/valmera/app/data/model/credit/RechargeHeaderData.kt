/*
 * Extends BaseResponseModel with the remaining credits under "data"; null when the response
 * carries none.
 */
package co.valmera.app.data.model.credit

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** {"data": what is left of each kind of credit}. */
class RechargeHeaderData : BaseResponseModel() {
    @Expose @SerializedName("data") var data: HeaderData? = null
}
