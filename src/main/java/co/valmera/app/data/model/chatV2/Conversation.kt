/*
 * Gson fills Conversation from chat lists and message pages, and the class is Parcelable so a
 * conversation can be handed to the chat screen. The Int fields are primitives and read 0 when
 * their keys are absent, while the nested objects stay null. The Parcel constructor reads the
 * fields in the order writeToParcel writes them. First come eight strings and ints, then
 * Permissions, PinnedMessageDetails, Content and LastMessageDetails, so any new field must go at
 * the same place in both.
 */
package co.valmera.app.data.model.chatV2

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A conversation as one member sees it: 1:1 or group (AppConstants.ConversationType), where it comes
 * from (ConversationSource), its name and picture (the other member's in a 1:1), unread count, the
 * member's rights, the reply switch, the pinned message, a content card and the last message.
 */
class Conversation() : Parcelable {
    @Expose @SerializedName("conversationId") var conversationId: String? = null
    @Expose @SerializedName("conversationType") var conversationType: Int = 0
    @Expose @SerializedName("conversationSource") var conversationSource: Int = 0
    @Expose @SerializedName("conversationName") var conversationName: String? = null
    @Expose @SerializedName("conversationImage") var conversationImage: String? = null
    @Expose @SerializedName("unreadMessageCount") var unreadMessageCount: Int = 0
    /**
     * isOnline and turnOffReplyStatus are numbers rather than booleans, and absent keys give 0.
     */
    @Expose @SerializedName("isOnline") var isOnline: Int = 0
    @Expose @SerializedName("turnOffReplyStatus") var turnOffReplyStatus: Int = 0
    @Expose @SerializedName("permissions") var permissions: Permissions? = null
    @Expose @SerializedName("pinnedMessageDetails") var pinnedMessageDetails: PinnedMessageDetails? = null
    @Expose @SerializedName("content") var content: Content? = null
    @Expose @SerializedName("lastMessageDetails") var lastMessageDetails: LastMessageDetails? = null

    constructor(parcel: Parcel) : this() {
        conversationId = parcel.readString()
        conversationType = parcel.readInt()
        conversationSource = parcel.readInt()
        conversationName = parcel.readString()
        conversationImage = parcel.readString()
        unreadMessageCount = parcel.readInt()
        isOnline = parcel.readInt()
        turnOffReplyStatus = parcel.readInt()
        // These Serializable reads pair with writeSerializable below, so Permissions,
        // PinnedMessageDetails and LastMessageDetails must stay Serializable. Content alone goes
        // as a Parcelable.
        permissions = parcel.readSerializable() as Permissions?
        pinnedMessageDetails = parcel.readSerializable() as PinnedMessageDetails?
        content = parcel.readParcelable(Content::class.java.classLoader)
        lastMessageDetails = parcel.readSerializable() as LastMessageDetails?
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(conversationId)
        parcel.writeInt(conversationType)
        parcel.writeInt(conversationSource)
        parcel.writeString(conversationName)
        parcel.writeString(conversationImage)
        parcel.writeInt(unreadMessageCount)
        parcel.writeInt(isOnline)
        parcel.writeInt(turnOffReplyStatus)
        parcel.writeSerializable(permissions)
        parcel.writeSerializable(pinnedMessageDetails)
        parcel.writeParcelable(content, flags)
        parcel.writeSerializable(lastMessageDetails)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Conversation> {
        override fun createFromParcel(parcel: Parcel) = Conversation(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Conversation>(size)
    }

    /** The newest message of a conversation, for the chat list. */
    class LastMessageDetails : Serializable {
        @Expose @SerializedName("lastMessageId") var lastMessageId: String? = null
        @Expose @SerializedName("lastMessage") var lastMessage: String? = null
        @Expose @SerializedName("lastMessageCreatedBy") var lastMessageCreatedBy: Int = 0
    }
}
