/*
 * A read-only peer record. Each accessor function returns its constructor value unchanged. Role
 * wraps a role name and prints as that name. The class is open, so subclasses may add data of
 * their own.
 */
package hms

/**
 * A peer of the live room as the room's code sees it: its id in the live video service, the
 * user's name and app user id, its role (tutor, student, studenthandraise...), the metadata (JSON)
 * it carries, and whether it is the local user.
 */
open class HmsPeer(
    val peerId: String,
    val peerName: String?,
    val customerUserId: String?,
    val role: Role,
    val metaData: String?,
    /** What kind of peer this is to the room (the student's unique id for students). */
    val peerType: String?,
    private val local: Boolean
) {
    /** A peer's role in the room, by name. */
    class Role(val roleName: String) {
        fun name(): String = roleName

        override fun toString() = roleName
    }

    fun peerId(): String = peerId

    fun name(): String? = peerName

    /** The app's user id of the peer. */
    fun customerId(): String? = customerUserId

    fun role(): Role = role

    fun metadata(): String? = metaData

    /**
     * local is private, so this is the only way to ask whether the peer is the local user.
     */
    fun isLocal(): Boolean = local

    /**
     * The output leaves out metaData and peerType.
     */
    override fun toString() = "HmsPeer(peerId=$peerId, name=$peerName, customerId=$customerUserId, role=$role, local=$local)"
}
