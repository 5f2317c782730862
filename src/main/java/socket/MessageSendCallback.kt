/*
 * Callback for the server's reply to a single message sent over the socket.
 */
package socket

import co.valmera.app.data.model.chatV2.events.MessageSocketEvent

/** Hears the server's answer to one message sent over the socket. */
interface MessageSendCallback {
    fun onMessageEvent(messageSocketEvent: MessageSocketEvent)
}
