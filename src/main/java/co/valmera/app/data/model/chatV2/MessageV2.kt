/*
 * Gson fills MessageV2 from message pages, and the class is Parcelable so a message can pass
 * between screens. Its fields follow the server's keys, several under other Kotlin names, such as
 * message as messageText and createdAt as messageTime. messageAttachmentLocalPath is the one field
 * that lives only on the device: it is left out of JSON but goes through the Parcel. The Parcel
 * constructor reads fields in the order writeToParcel writes them, so any new field must go at the
 * same place in both.
 */
package co.valmera.app.data.model.chatV2

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A chat message: who wrote what in which conversation (and which message it replies to, and the
 * link preview it carries), its attachment's url once uploaded (or the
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
    /**
     * Nullable, so a message with no status key is told apart from NOT_SENT, whose number is 0.
     * Compare it with the MessageStatus values.
     */
    @Expose @SerializedName("status") var messageStatus: Int? = null
    @Expose @SerializedName("name") var userName: String? = null
    @Expose @SerializedName("userImageUrl") var userImageUrl: String? = null
    @Expose @SerializedName("attachmentType") var messageAttachmentType: String? = null
    @Expose @SerializedName("parentMessageDetails") var parentMessageDetails: ParentMessageDetails? = null
    @Expose @SerializedName("title") var title: String? = null
    @Expose @SerializedName("description") var description: String? = null
    @Expose @SerializedName("imageUrl") var imageUrl: String? = null
    @Expose @SerializedName("isDeleted") var isDeleted: Int = 0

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
        // readValue pairs with writeValue, so a null status survives the Parcel as null instead of
        // turning into 0.
        messageStatus = parcel.readValue(Int::class.java.classLoader) as Int?
        messageAttachmentLocalPath = parcel.readString()
        userName = parcel.readString()
        userImageUrl = parcel.readString()
        messageAttachmentType = parcel.readString()
        // ParentMessageDetails is Serializable, so it goes through the Parcel as a serialized
        // object.
        parentMessageDetails = parcel.readSerializable() as ParentMessageDetails?
        title = parcel.readString()
        description = parcel.readString()
        imageUrl = parcel.readString()
        isDeleted = parcel.readInt()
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
        parcel.writeString(userName)
        parcel.writeString(userImageUrl)
        parcel.writeString(messageAttachmentType)
        parcel.writeSerializable(parentMessageDetails)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(imageUrl)
        parcel.writeInt(isDeleted)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<MessageV2> {
        override fun createFromParcel(parcel: Parcel) = MessageV2(parcel)
        override fun newArray(size: Int) = arrayOfNulls<MessageV2>(size)
    }
}
