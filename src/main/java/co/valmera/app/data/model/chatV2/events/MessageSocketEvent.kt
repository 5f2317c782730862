/*
 * Adds the conversation id and every field a message event may carry to the inherited context and
 * type; Gson leaves the ones not sent as null.
 */
package co.valmera.app.data.model.chatV2.events

import co.valmera.app.data.model.chatV2.MessageV2
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A message event: "add" carries the stored message (and, for the sender, the key of the local copy
 * it replaces); "receive" / "seen" name the message (or messages) whose status changed.
 */
class MessageSocketEvent : BaseSocketEvent() {
    @Expose @SerializedName("conversationId") var conversationId: String? = null
    @Expose @SerializedName("message") var message: MessageV2? = null
    @Expose @SerializedName("messageIdentifierKey") var messageIdentifierKey: String? = null
    /**
     * Names one message; messageIdList names several at once.
     */
    @Expose @SerializedName("messageId") var messageId: String? = null
    /**
     * Null, not empty, when the key is absent.
     */
    @Expose @SerializedName("messageIdList") var messageIdList: ArrayList<String>? = null
}
