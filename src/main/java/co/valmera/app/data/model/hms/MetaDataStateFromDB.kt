/*
 * Wraps the live-session state returned on joining: the shared HMSMetaDataValues under "session"
 * and the peer's settings under "peer", each null when its key is absent.
 */
package co.valmera.app.data.model.hms

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The live session's stored state as the server gives it back on joining: the session's shared
 * values and the joining peer's own settings.
 */
class MetaDataStateFromDB(
    @Expose @SerializedName("session") var session: HMSMetaDataValues? = null,
    @Expose @SerializedName("peer") var peer: PeerMetaData? = null
) {
    /** The joining peer's settings: whether they are in a private-chat session. */
    class PeerMetaData(
        @Expose @SerializedName("pcSession") var pcSession: Boolean = false
    )

    /**
     * Reads pcSession through a safe call, so a null peer prints pcSession=null instead of
     * throwing.
     */
    override fun toString() = "MetaDataStateFromDB(session=$session, pcSession=${peer?.pcSession})"
}
