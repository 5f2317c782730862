/*
 * Builds the messages that peers in a live room exchange, and turns them to and from JSON with
 * Gson. The constructor takes an action and at most one data object, and puts that object in the
 * field for its kind, so a built message fills at most one data field. toJson and toString write
 * the same text. fromJson reads it back, and gives null for text that is blank, malformed or has
 * no action. The serialized names are the JSON keys on both sides.
 */
package co.valmera.app.ui.antmedia.ui.session.rtc.models

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A message between the peers of a live room: what it is about ([action]), who sent it, and the
 * one field of its kind that carries the data.
 */
class MessageActionModel(
    messageAction: MessageAction,
    messageActionData: MessageActionData? = null,
    user: MessageActionData.User? = null,
    userRole: String? = null
) {
    /**
     * Fixed once the message is built, but a message read by Gson can still hold null here, so
     * fromJson checks it.
     */
    @Expose @SerializedName("action") val action: MessageAction = messageAction
    @Expose @SerializedName("user") var user: MessageActionData.User? = user
    /** The sender's role in the room: tutor or student. */
    @Expose @SerializedName("userRole") var userRole: String? = userRole

    /**
     * Each of these fields stays null unless the constructor's data object or the parsed JSON
     * fills it. Plain Gson writes no key for a null field, so the JSON holds only the keys the
     * message uses.
     */
    @Expose @SerializedName("camUpdated") var camUpdated: MessageActionData.CamUpdated? = null
    @Expose @SerializedName("micUpdated") var micUpdated: MessageActionData.MicUpdated? = null
    /**
     * Has the same type as micUpdated. The constructor lets the action decide which of the two it
     * fills.
     */
    @Expose @SerializedName("studentMic") var studentMic: MessageActionData.MicUpdated? = null
    @Expose @SerializedName("chatUpdated") var chatUpdated: MessageActionData.ChatUpdated? = null
    @Expose @SerializedName("privateChatUpdated") var privateChatUpdated: MessageActionData.PrivateChatUpdated? = null
    @Expose @SerializedName("screenshareUpdated") var screenshareUpdated: MessageActionData.ScreenshareUpdated? = null
    @Expose @SerializedName("handraiseUpdated") var handraiseUpdated: MessageActionData.HandraiseUpdated? = null
    @Expose @SerializedName("handraiseAction") var handraiseAction: MessageActionData.HandraiseAction? = null
    @Expose @SerializedName("newChat") var newChat: MessageActionData.NewChat? = null
    @Expose @SerializedName("pinMsgUpdated") var pinMsgUpdated: MessageActionData.PinUpdated? = null
    @Expose @SerializedName("userBlocked") var userBlocked: MessageActionData.UserBlocked? = null
    @Expose @SerializedName("pollLeaderBoardPublished")
    var pollLeaderBoardPublished: MessageActionData.LeaderBoardPublished? = null
    @Expose @SerializedName("metadata") var metadata: MessageActionData.PollMetaData? = null

    init {
        // The runtime type of the data object picks its field. For example, MicUpdated with
        // STUDENT_MIC goes into studentMic, and MicUpdated with any other action goes into
        // micUpdated.
        when (messageActionData) {
            is MessageActionData.CamUpdated -> camUpdated = messageActionData
            is MessageActionData.MicUpdated ->
                if (messageAction == MessageAction.STUDENT_MIC) studentMic = messageActionData
                else micUpdated = messageActionData
            is MessageActionData.ChatUpdated -> chatUpdated = messageActionData
            is MessageActionData.PrivateChatUpdated -> privateChatUpdated = messageActionData
            is MessageActionData.ScreenshareUpdated -> screenshareUpdated = messageActionData
            is MessageActionData.HandraiseUpdated -> handraiseUpdated = messageActionData
            is MessageActionData.HandraiseAction -> handraiseAction = messageActionData
            is MessageActionData.NewChat -> newChat = messageActionData
            is MessageActionData.PinUpdated -> pinMsgUpdated = messageActionData
            is MessageActionData.UserBlocked -> userBlocked = messageActionData
            is MessageActionData.LeaderBoardPublished -> pollLeaderBoardPublished = messageActionData
            is MessageActionData.PollMetaData -> metadata = messageActionData
            // With no data object, the message carries only its action, sender and role.
            null -> Unit
        }
    }

    /**
     * Logging or printing a message gives the same JSON text that peers receive.
     */
    override fun toString() = toJson()

    companion object {
        /** Reads a message as [toJson] wrote it; null when the text is not one or names no action. */
        @JvmStatic
        fun fromJson(json: String?): MessageActionModel? {
            // Null or blank text is turned away here and never reaches Gson.
            if (json.isNullOrBlank()) return null
            val model = try {
                // Malformed text makes Gson throw a JsonParseException or a subclass of it, and
                // the catch below turns that into null.
                Gson().fromJson(json, MessageActionModel::class.java)
            } catch (e: JsonParseException) {
                null
            }
            // Gson fills the fields without running the constructor, so a message with no action
            // leaves it null despite its type.
            @Suppress("SENSELESS_COMPARISON")
            return model?.takeIf { it.action != null }
        }
    }
}

/** The message as the text sent to the room's peers. */
fun MessageActionModel.toJson(): String = Gson().toJson(this)
