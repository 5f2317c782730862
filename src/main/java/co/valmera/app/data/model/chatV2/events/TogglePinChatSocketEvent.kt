/*
 * Adds the conversation id and the pinned message's details to the inherited context and type.
 */
package co.valmera.app.data.model.chatV2.events

import co.valmera.app.data.model.chatV2.PinnedMessageDetails
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A message was pinned ("pin", with the message) or unpinned ("unpin") in a conversation. */
class TogglePinChatSocketEvent : BaseSocketEvent() {
    @Expose @SerializedName("conversationId") var conversationId: String? = null
    /**
     * Null when the payload leaves it out, as for an unpin.
     */
    @Expose @SerializedName("pinnedMessage") var pinnedMessage: PinnedMessageDetails? = null
}
