/*
 * Extends BaseResponseModel with the saved EventModel under "data"; null when the response carries
 * none.
 */
package co.valmera.app.data.model.events

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The event the server has just saved. */
class EventResponseModel : BaseResponseModel() {
    @Expose
    @SerializedName("data")
    var data: EventModel? = null
}
