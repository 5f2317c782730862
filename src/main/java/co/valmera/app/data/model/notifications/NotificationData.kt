/*
 * Maps one notification from JSON with Gson and carries it between screens as a Parcel.
 * writeToParcel writes the seven leading strings in one loop, then isRead as a tagged value, then
 * the last four strings. The Parcel constructor reads them back one by one in that same order.
 */
package co.valmera.app.data.model.notifications

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A notification as listed: received (isRead 0 unread), sent or scheduled, with its recipients. */
class NotificationData() : Parcelable {
    @Expose @SerializedName("_id") var _id: String? = null
    @Expose @SerializedName("type") var type: String? = null
    @Expose @SerializedName("message") var message: String? = null
    @Expose @SerializedName("notificationDate") var notificationDate: String? = null
    @Expose @SerializedName("imageUrl") var imageUrl: String? = null
    @Expose @SerializedName("iconUrl") var iconUrl: String? = null
    @Expose @SerializedName("ctaText") var ctaText: String? = null
    @Expose @SerializedName("isRead") var isRead: Int? = null
    @Expose @SerializedName("deeplink") var deeplink: String? = null
    @Expose @SerializedName("tutorName") var tutorName: String? = null
    @Expose @SerializedName("createdAt") var createdAt: String? = null
    /**
     * Held as one String, not a list, so any splitting into names is left to the reader.
     */
    @Expose @SerializedName("recipients") var recipients: String? = null

    constructor(parcel: Parcel) : this() {
        _id = parcel.readString()
        type = parcel.readString()
        message = parcel.readString()
        notificationDate = parcel.readString()
        imageUrl = parcel.readString()
        iconUrl = parcel.readString()
        ctaText = parcel.readString()
        // readValue pairs with writeValue, which records a type tag, so a null isRead comes back
        // null instead of 0.
        isRead = parcel.readValue(Int::class.java.classLoader) as Int?
        deeplink = parcel.readString()
        tutorName = parcel.readString()
        createdAt = parcel.readString()
        recipients = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The order of this list is the read order in the Parcel constructor. Moving a name here
        // without moving its read breaks every later field.
        listOf(_id, type, message, notificationDate, imageUrl, iconUrl, ctaText).forEach { parcel.writeString(it) }
        parcel.writeValue(isRead)
        listOf(deeplink, tutorName, createdAt, recipients).forEach { parcel.writeString(it) }
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<NotificationData> {
        override fun createFromParcel(parcel: Parcel) = NotificationData(parcel)
        override fun newArray(size: Int) = arrayOfNulls<NotificationData>(size)
    }
}
