/*
 * A null or "" message returns without a call. Whitespace-only text is not empty, so it is still
 * sent.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

/**
 * Sends a message to everyone in the room; a null or empty message is not sent.
 */
internal suspend fun SendRoomMessageCoroutine(activity: LiveSessionActivity, message: String?) {
    if (!message.isNullOrEmpty()) {
        activity.mLiveSessionViewModel.sendRoomMessage(message)
    }
}
