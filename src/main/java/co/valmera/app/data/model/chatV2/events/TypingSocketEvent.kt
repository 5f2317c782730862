/*
 * Adds the conversation id and the typist's name to the inherited context and type.
 */
package co.valmera.app.data.model.chatV2.events

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** Someone is typing in a conversation. */
class TypingSocketEvent : BaseSocketEvent() {
    @Expose @SerializedName("conversationId") var conversationId: String? = null
    /**
     * The property name differs from the JSON key.
     */
    @Expose @SerializedName("name") var userName: String? = null
}
