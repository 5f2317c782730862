/*
 * Holds the values needed to join a live room. The three-argument constructor leaves userId null.
 */
package co.valmera.app.ui.antmedia.ui.session.rtc.models

/**
 * What joining a live room needs: the room, the user, the live video service's auth token and the
 * metadata (JSON) the user's peer carries in the room.
 */
class RTCConfig(
    val userId: String? = null,
    val roomId: String? = null,
    val authToken: String? = null,
    val metaData: String? = null
) {
    /** A join with a token, carrying [meta] as the peer's metadata. */
    constructor(roomId: String?, authToken: String?, meta: String?) :
        this(userId = null, roomId = roomId, authToken = authToken, metaData = meta)

    /**
     * Leaves authToken out, so printing the config does not show the token.
     */
    override fun toString() = "RTCConfig(userId=$userId, roomId=$roomId, metaData=$metaData)"
}
