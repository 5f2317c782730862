/*
 * Maps one page of notifications with Gson. unreadCount and hasMore have non-null defaults of 0
 * and false, while the list and scheduledCount stay null when their keys are absent.
 */
package co.valmera.app.data.model.notifications

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** One page of a notification tab, with the unread and scheduled counts. */
class NotificationResponse {
    @Expose @SerializedName("notifications") var notificationResponseList: ArrayList<NotificationData>? = null
    @Expose @SerializedName("unreadCount") var unreadCount: Int = 0
    @Expose @SerializedName("scheduledCount") var scheduledCount: Int? = null
    @Expose @SerializedName("hasMore") var hasMore: Boolean = false
}
