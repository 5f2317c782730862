/*
 * An immutable snapshot of the room. joined sits behind isJoined. roomId and the stream address
 * stay null until an update supplies them.
 */
package hms

/**
 * Where the local user stands with the live room, as its updates report it: whether they have
 * joined it, the room's id, and once the room streams, the address its stream plays from.
 */
class RoomState(
    private val joined: Boolean,
    val roomId: String? = null,
    val hlsUrlFromHMS: String? = null
) {
    fun isJoined(): Boolean = joined

    override fun toString() = "RoomState(joined=$joined, roomId=$roomId, hlsUrlFromHMS=$hlsUrlFromHMS)"
}
