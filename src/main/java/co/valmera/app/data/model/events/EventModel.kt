/*
 * A timetable event as Gson maps it; all four fields are nullable and stay null when their keys
 * are absent.
 */
package co.valmera.app.data.model.events

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A timetable event: its name, its "yyyy-MM-dd HH:mm:ss" time and whether students were notified. */
class EventModel {
    @Expose
    @SerializedName("id")
    var id: Int? = null

    @Expose
    @SerializedName("name")
    var name: String? = null

    @Expose
    @SerializedName("eventTime")
    var eventTime: String? = null

    /**
     * An Int flag, not a Boolean.
     */
    @Expose
    @SerializedName("isNotificationSent")
    var isNotificationSent: Int? = null
}
