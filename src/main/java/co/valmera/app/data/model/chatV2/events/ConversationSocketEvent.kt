/*
 * Adds a conversation id and, when sent, the whole Conversation to the context and type inherited
 * through BaseSocketEvent.
 */
package co.valmera.app.data.model.chatV2.events

import co.valmera.app.data.model.chatV2.Conversation
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A conversation event: "add" (a new or newly active conversation), "permissions", "edit" or "delete". */
class ConversationSocketEvent : BaseSocketEvent() {
    @Expose @SerializedName("conversationId") var conversationId: String? = null
    /**
     * Stays null when the payload omits it.
     */
    @Expose @SerializedName("conversation") var conversation: Conversation? = null
}
