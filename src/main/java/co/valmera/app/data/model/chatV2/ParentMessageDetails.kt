package co.valmera.app.data.model.chatV2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** The message a reply answers, as the reply carries it. */
data class ParentMessageDetails(
    @Expose @SerializedName("messageId") var messageId: String? = null,
    @Expose @SerializedName("message") var messageText: String? = null,
    @Expose @SerializedName("userId") var userId: Int = 0,
    @Expose @SerializedName("name") var userName: String? = null,
    @Expose @SerializedName("userImageUrl") var userImageUrl: String? = null,
    @Expose @SerializedName("title") var title: String? = null,
    @Expose @SerializedName("description") var description: String? = null,
    @Expose @SerializedName("attachmentUrl") var messageAttachmentUrl: String? = null,
    @Expose @SerializedName("messageType") var messageType: Int = 0
) : Serializable
