/*
 * Gson fills the list of Timing entries under "data", and it stays null when the server sends
 * none.
 */
package co.valmera.app.data.model.batch.overview

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A batch's classes on one day of the week, as the server lists them. */
class TimingsResponse : BaseResponseModel() {
    @Expose
    @SerializedName("data")
    var data: ArrayList<Timing>? = null
}
