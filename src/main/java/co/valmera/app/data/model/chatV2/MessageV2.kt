package co.valmera.app.data.model.chatV2

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A chat message: who wrote what in which conversation, its attachment's url once uploaded (or the
 * local path it is still to be uploaded from), and its status (MessageStatus). The identifier key
 * matches a message sent from this device to the server's copy of it.
 */
class MessageV2() : Parcelable {
    @Expose @SerializedName("messageId") var messageId: String? = null
    @Expose @SerializedName("conversationId") var conversationId: String? = null
    @Expose @SerializedName("userId") var userId: Int = 0
    @Expose @SerializedName("message") var messageText: String? = null
    @Expose @SerializedName("messageType") var messageType: Int = 0
    @Expose @SerializedName("createdAt") var messageTime: String? = null
    @Expose @SerializedName("messageIdentifierKey") var messageIdentifierKey: String? = null
    @Expose @SerializedName("attachmentUrl") var messageAttachmentUrl: String? = null
    @Expose @SerializedName("status") var messageStatus: Int? = null

    @Transient var messageAttachmentLocalPath: String? = null

    constructor(parcel: Parcel) : this() {
        messageId = parcel.readString()
        conversationId = parcel.readString()
        userId = parcel.readInt()
        messageText = parcel.readString()
        messageType = parcel.readInt()
        messageTime = parcel.readString()
        messageIdentifierKey = parcel.readString()
        messageAttachmentUrl = parcel.readString()
        messageStatus = parcel.readValue(Int::class.java.classLoader) as Int?
        messageAttachmentLocalPath = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(messageId)
        parcel.writeString(conversationId)
        parcel.writeInt(userId)
        parcel.writeString(messageText)
        parcel.writeInt(messageType)
        parcel.writeString(messageTime)
        parcel.writeString(messageIdentifierKey)
        parcel.writeString(messageAttachmentUrl)
        parcel.writeValue(messageStatus)
        parcel.writeString(messageAttachmentLocalPath)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<MessageV2> {
        override fun createFromParcel(parcel: Parcel) = MessageV2(parcel)
        override fun newArray(size: Int) = arrayOfNulls<MessageV2>(size)
    }
}
