package co.valmera.app.data.model.chatV2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** The message pinned in a conversation, with who pinned it. messageType 2 is a message with an attachment. */
data class PinnedMessageDetails(
    @Expose @SerializedName("messageId") var messageId: String? = null,
    @Expose @SerializedName("conversationId") var conversationId: String? = null,
    @Expose @SerializedName("message") var messageText: String? = null,
    @Expose @SerializedName("messageType") var messageType: Int? = null,
    @Expose @SerializedName("attachmentType") var messageAttachmentType: String? = null,
    @Expose @SerializedName("attachmentUrl") var messageAttachmentUrl: String? = null,
    @Expose @SerializedName("createdAt") var messageTime: String? = null,
    @Expose @SerializedName("pinnedByUserId") var pinnedByUserId: Int? = null,
    @Expose @SerializedName("pinnedByUserName") var pinnedByUserName: String? = null,
    @Expose @SerializedName("pinnedByUserImageUrl") var pinnedByUserImageUrl: String? = null,
    @Expose @SerializedName("userImageUrl") var userImageUrl: String? = null,
    @Expose @SerializedName("pinnedAt") var pinnedAt: String? = null
) : Serializable
