/*
 * Lists the types of message exchanged in a live room. The companion adds camel-case aliases that
 * return the same constants, so both names compare equal.
 */
package co.valmera.app.ui.antmedia.ui.session.rtc.models

/** What a message between the peers of a live room is about. */
enum class MessageAction {
    CAM_STATUS,
    MIC_STATUS,
    STUDENT_MIC,
    CHAT_STATUS,
    PRIVATE_CHAT_STATUS,
    NEW_CHAT,
    PIN_MESSAGE,
    BLOCK_USER,
    SCREENSHARE,
    HR_UPDATE,
    HR_ACTION,
    CREATE_POLL,
    CREATE_POLL_COMMON,
    UPDATE_LEADERBOARD,
    END_LIVE_SESSION;

    companion object {
        /** A student muted or unmuted their own mic. */
        val StudentMic: MessageAction get() = STUDENT_MIC

        /** The tutor ends the session for everyone. */
        val EndLiveSession: MessageAction get() = END_LIVE_SESSION
    }
}
