/*
 * Extends BaseResponseModel with the EventModel list under "data"; null rather than empty when
 * absent.
 */
package co.valmera.app.data.model.events

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The tutor's timetable events. */
class EventsResponseModel : BaseResponseModel() {
    @Expose
    @SerializedName("data")
    var data: ArrayList<EventModel>? = null
}
