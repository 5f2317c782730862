package co.valmera.app.data.model.antmedia

/** A peer that joined the live room, with the ids and stream addresses the participant list keeps. */
class JoinSession(
    val name: String?,
    val isMicStatus: Boolean,
    val connectionID: String,
    val studentUniqueID: String?,
    val uniqueID: String,
    val hlsStreamUrl: String,
    val rtmpPushUrl: String,
    /** The peer's id in the live video service. */
    val huid: String
)
