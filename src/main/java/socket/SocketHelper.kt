/*
 * Thin wrapper that forwards connect, disconnect and status emits straight to the message
 * repository and keeps no state of its own.
 */
package socket

/** The chat list's hold on the chat socket: it connects, reconnects and reports message statuses. */
class SocketHelper(private val messageRepository: MessageRepository) {
    fun connect(token: String?, params: HashMap<String, String>) {
        // Only the exact string "true" sets the trial flag; a missing key or "TRUE" passes false.
        messageRepository.connect(token, params["isTrialClass"] == "true")
    }

    fun disconnect() = messageRepository.disconnect()

    fun sendMessageStatus(conversationId: String?, messageId: String?, status: String) =
        messageRepository.emitMessageStatus(conversationId, messageId, status)
}
