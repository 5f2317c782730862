/*
 * A Parcelable holder that lets a message travel in a Bundle or Intent. The Parcel constructor
 * reads the two strings in the same order writeToParcel writes them, so a new field must go at the
 * same position in both.
 */
package co.valmera.app.data.model.chat

import android.os.Parcel
import android.os.Parcelable

/** A chat message as a push notification hands it to a home's Chats tab: the conversation it belongs to and its text. */
class DbMessage() : Parcelable {
    var conversationId: String? = null
    var message: String? = null

    constructor(parcel: Parcel) : this() {
        conversationId = parcel.readString()
        message = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(conversationId)
        parcel.writeString(message)
    }

    override fun describeContents() = 0

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Android looks up
     * when it rebuilds the object.
     */
    companion object CREATOR : Parcelable.Creator<DbMessage> {
        override fun createFromParcel(parcel: Parcel) = DbMessage(parcel)
        override fun newArray(size: Int) = arrayOfNulls<DbMessage>(size)
    }
}
