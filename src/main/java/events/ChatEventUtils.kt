/*
 * Applies an incoming message socket event to the chat adapter; only receive events change
 * anything, and the type is matched case-insensitively.
 */
package events

import adapter.ChatMessageAdapter
import co.valmera.app.data.model.chatV2.events.MessageSocketEvent
import utils.AppConstants

/** What a message event changes in the shown messages: a "receive" marks the message received. */
object ChatEventUtils {
    @JvmStatic
    fun applyEvent(event: MessageSocketEvent, adapter: ChatMessageAdapter) {
        if (event.type.equals(AppConstants.SocketEventType.RECEIVE.value, ignoreCase = true)) {
            // A receive event without a message id is ignored.
            event.messageId?.let { adapter.markMessageReceived(it) }
        }
    }
}
