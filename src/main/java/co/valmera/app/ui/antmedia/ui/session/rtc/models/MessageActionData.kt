/*
 * Models the payload of each live room message as a Gson-mapped class under one sealed parent, so
 * a handler can branch on the subtype with an exhaustive when. Each field names its JSON key with
 * @SerializedName. The default values apply when the message leaves a key out.
 */
package co.valmera.app.ui.antmedia.ui.session.rtc.models

import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.LeaderboardData
import co.valmera.app.data.model.hms.PinnedChatData
import co.valmera.app.data.model.hms.PollResult
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import handraise.HandRaiseState

/** What a live room message carries, one kind per [MessageAction]. */
sealed class MessageActionData {

    /**
     * A mic switched. For the tutor's mic ([MessageAction.MIC_STATUS]) [mic] is true when it is on;
     * for a student's own mic ([MessageAction.STUDENT_MIC]) it is true when it is muted.
     */
    class MicUpdated(@Expose @SerializedName("mic") val mic: Boolean = false) : MessageActionData()

    class CamUpdated(@Expose @SerializedName("cam") val cam: Boolean = false) : MessageActionData()

    /**
     * Chat stays enabled when "chat" is absent, unlike the camera, mic and private-chat switches,
     * which default to off.
     */
    class ChatUpdated(@Expose @SerializedName("chat") val chat: Boolean = true) : MessageActionData()

    /** Private chat: students see only the tutor's messages. */
    class PrivateChatUpdated(@Expose @SerializedName("pc") val pc: Boolean = false) : MessageActionData()

    /**
     * Nullable, so an explicit JSON null reaches readers as null rather than false.
     */
    class ScreenshareUpdated(@Expose @SerializedName("screenshare") val screenshare: Boolean? = false) :
        MessageActionData()

    /** Whether students may raise a hand; a missing value counts as allowed. */
    class HandraiseUpdated(@Expose @SerializedName("hr") val hr: Boolean? = true) : MessageActionData()

    /** A step of one student's hand raise. */
    class HandraiseAction(
        @Expose @SerializedName("handraiseStatus") val handraiseStatus: HandRaiseState? = null
    ) : MessageActionData()

    class NewChat(@Expose @SerializedName("chatMessage") val chatMessage: ChatMessage? = null) :
        MessageActionData()

    class PinUpdated(@Expose @SerializedName("pin") val pin: PinnedChatData? = null) : MessageActionData()

    /** The user ids the tutor has blocked from the chat. */
    class UserBlocked(@Expose @SerializedName("blocked") val blocked: List<String>? = null) :
        MessageActionData()

    /**
     * Results arrive as a list, which is null when the key is absent.
     */
    class LeaderBoardPublished(
        @Expose @SerializedName("pollLeaderBoardResults") val pollLeaderBoardResults: List<LeaderboardData>? = null
    ) : MessageActionData()

    /** A poll was made or ended: the poll and, once ended, its results. */
    class PollMetaData(@Expose @SerializedName("pollData") val pollData: PollData? = null) :
        MessageActionData()

    /**
     * Not a MessageActionData itself; it is only nested inside PollMetaData.
     */
    class PollData(
        @Expose @SerializedName("poll") val poll: CreatedPollData? = null,
        @Expose @SerializedName("pollResults") val pollResults: PollResult? = null
    )

    /** Who sent a message or whom it concerns. */
    class User(
        @Expose @SerializedName("userId") val userId: String? = null,
        @Expose @SerializedName("name") val name: String? = null,
        @Expose @SerializedName("imageUrl") val imageUrl: String? = null
    )

    /**
     * Also only nested, inside NewChat. Both user and message may be null.
     */
    class ChatMessage(
        @Expose @SerializedName("user") val user: User? = null,
        @Expose @SerializedName("message") val message: String? = null
    )
}
