package co.valmera.app.data.model.hms

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The tutor's status as their peer metadata carries it in the live room: chat, mic and video
 * (CHAT_ENABLED/CHAT_DISABLED, TUTOR_MIC_MUTED/UNMUTED, TUTOR_VIDEO_ENABLED/DISABLED), whether a
 * student's hand raise is accepted, and whether students may raise a hand
 * (HANDRAISE_ENABLED/HANDRAISE_DISABLED; none when the tutor did not say).
 */
class HMSMetaData(
    @Expose @SerializedName("chatStatus") var chatStatus: String? = null,
    @Expose @SerializedName("tutorMicStatus") var tutorMicStatus: String? = null,
    @Expose @SerializedName("tutorVideoStatus") var tutorVideoStatus: String? = null,
    @Expose @SerializedName("isHandRaisedWithTutor") var isHandRaisedWithTutor: Boolean = false,
    @Expose @SerializedName("handraiseStatus") var handraiseStatus: String? = null
) {
    /** Whether students may raise a hand: HANDRAISE_ENABLED, HANDRAISE_DISABLED, or null when not said. */
    fun isHandraiseEnable(): String? = handraiseStatus
}
