/*
 * Each constant's status equals its ordinal, from 0 for NOT_SENT to 3 for SEEN.
 */
package co.valmera.app.data.model.chatV2

/** Where a chat message stands on its way to the other members; the server sends the number. */
enum class MessageStatus(val status: Int) {
    NOT_SENT(0),
    SENT(1),
    RECEIVED(2),
    SEEN(3)
}
