/*
 * Defines the session-wide state that a live room stores as metadata, which Gson reads and writes
 * under the keys in @SerializedName. Every constructor parameter has a default, so Kotlin
 * generates a no-arg constructor and Gson starts from these defaults, overwriting only the keys
 * the JSON carries. A missing "chat" or "hr" key therefore reads as on, the other switches as off,
 * and the objects and lists as null. MetaDataStateFromDB nests this class as the session part it
 * returns on joining.
 */
package co.valmera.app.data.model.hms

import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.LeaderboardData
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The live session's shared state as the room stores it: the tutor's camera and mic, chat,
 * private chat, hand raise and screen share switches, the pinned message, the running and last
 * polls with their results, and the poll leaderboard.
 */
class HMSMetaDataValues(
    @Expose @SerializedName("cam") var cam: Boolean = false,
    @Expose @SerializedName("mic") var mic: Boolean = false,
    @Expose @SerializedName("chat") var chat: Boolean = true,
    /** Private chat: students see only the tutor's messages. */
    @Expose @SerializedName("pc") var pc: Boolean? = false,
    /** Hand raise allowed. */
    @Expose @SerializedName("hr") var hr: Boolean = true,
    @Expose @SerializedName("screenshare") var screenshare: Boolean? = false,
    @Expose @SerializedName("noChats") var noChats: Boolean = false,
    @Expose @SerializedName("pin") var pin: PinnedChatData? = null,
    @Expose @SerializedName("blocked") var blocked: List<String>? = null,
    @Expose @SerializedName("newPoll") var newPoll: CreatedPollData? = null,
    @Expose @SerializedName("lastPoll") var lastPoll: CreatedPollData? = null,
    @Expose @SerializedName("pollResults") var pollResults: PollResult? = null,
    @Expose @SerializedName("pollLeaderBoardResults") var pollLeaderBoardResults: List<LeaderboardData>? = null
) {
    /**
     * Leaves out pollResults and pollLeaderBoardResults, so a logged instance shows the switches,
     * the pin, the blocked list and both polls, but not poll outcomes.
     */
    override fun toString() =
        "HMSMetaDataValues(cam=$cam, mic=$mic, chat=$chat, pc=$pc, hr=$hr, screenshare=$screenshare, noChats=$noChats, " +
            "pin=$pin, blocked=$blocked, newPoll=$newPoll, lastPoll=$lastPoll)"
}
