/*
 * Maps the v3 join-session JSON, which splits the answer over two levels. Session-wide facts
 * (title, entity type, dual videos and stored metadata) sit in Data, and the room's playback and
 * behaviour fields sit in the nested Hms object. Both data and hms are created eagerly, so
 * data.hms.token reads as an empty string and the switches read as false even when either key is
 * missing. The Hms fields match JoinHMSSessionResponseModel.Data, except entityType and
 * dualVideos, which sit in Data here.
 */
package co.valmera.app.data.model.hms.v3

import co.valmera.app.data.model.hms.MetaDataStateFromDB
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The server's answer to joining a live session through the live video service: the session's
 * title, type and stored state, and under [Data.hms] the room's settings.
 */
class JoinHmsSessionResponseV3 {
    @Expose @SerializedName("data") var data: Data = Data()

    class Data {
        @Expose @SerializedName("hms") var hms: Hms = Hms()
        @Expose @SerializedName("title") var title: String? = null
        @Expose @SerializedName("entityType") var entityType: String? = null
        @Expose @SerializedName("dualVideos") var dualVideos: Boolean = false
        @Expose @SerializedName("metadata") var metadata: MetaDataStateFromDB? = null
    }

    /**
     * Declared beside Data rather than inside it, but reached only through Data.hms.
     */
    class Hms {
        @Expose @SerializedName("hlsUrl") var hlsUrl: String? = null
        @Expose @SerializedName("hybridSession") var hybridSession: Boolean = false
        @Expose @SerializedName("streamKey") var streamKey: String? = null
        /** The live video service's auth token for this user in the room. */
        @Expose @SerializedName("token") var token: String = ""
        @Expose @SerializedName("meetingUrl") var meetingUrl: String? = null
        /** How long to wait before joining again after a drop, in milliseconds. */
        @Expose @SerializedName("rejoinDelay") var rejoinDelay: Long = 0L
        /** Whether students may seek in the recorded stream. */
        @Expose @SerializedName("seekbar") var seekbar: Boolean = false
        @Expose @SerializedName("screenMirroring") var screenMirroring: Boolean = false
        @Expose @SerializedName("echoCancellation") var echoCancellation: Boolean = false
        @Expose @SerializedName("doubleStudentCount") var doubleStudentCount: Boolean = false
        @Expose @SerializedName("hideStudentCount") var hideStudentCount: Boolean = false
        @Expose @SerializedName("zeroLag") var zeroLag: Boolean = false
        @Expose @SerializedName("allowHandraise") var allowHandraise: Boolean = false
    }
}
