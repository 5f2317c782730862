package hms

/** Where the local user stands with the live room: whether they have joined it. */
class RoomState(private val joined: Boolean) {
    fun isJoined(): Boolean = joined

    override fun toString() = "RoomState(joined=$joined)"
}
