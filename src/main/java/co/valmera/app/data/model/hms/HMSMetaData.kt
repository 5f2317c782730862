package co.valmera.app.data.model.hms

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The tutor's status as their peer metadata carries it in the live room: chat, mic and video
 * (CHAT_ENABLED/CHAT_DISABLED, TUTOR_MIC_MUTED/UNMUTED, TUTOR_VIDEO_ENABLED/DISABLED) and whether
 * students may raise a hand (HANDRAISE_ENABLED/HANDRAISE_DISABLED).
 */
class HMSMetaData(
    @Expose @SerializedName("chatStatus") var chatStatus: String? = null,
    @Expose @SerializedName("tutorMicStatus") var tutorMicStatus: String? = null,
    @Expose @SerializedName("tutorVideoStatus") var tutorVideoStatus: String? = null,
    isHandRaisedWithTutor: Boolean = true
) {
    @Expose @SerializedName("handraiseStatus")
    var handraiseStatus: String? = if (isHandRaisedWithTutor) HANDRAISE_ENABLED else HANDRAISE_DISABLED

    /** Whether students may raise a hand: [HANDRAISE_ENABLED] or [HANDRAISE_DISABLED]. */
    fun isHandraiseEnable(): String? = handraiseStatus

    companion object {
        const val HANDRAISE_ENABLED = "HANDRAISE_ENABLED"
        const val HANDRAISE_DISABLED = "HANDRAISE_DISABLED"
    }
}
