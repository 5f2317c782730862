/*
 * A mutable record of one room participant; only avatarRes is fixed at construction. hmsUniqueID
 * is copied from hmsPeer once, when the object is made, so replacing hmsPeer later does not change
 * it.
 */
package co.valmera.app.data.model.antmedia

import co.valmera.app.data.model.hms.HmsStudentMetaData
import hms.HmsPeer

/**
 * One person in the live room's participant list: who they are, their mic and camera, the last
 * event that concerns them ([eventType], a session event ordinal), their role, and for a student
 * whether a hand raise is pending.
 */
class RoomParticipants(
    var name: String?,
    var connectionID: String?,
    val avatarRes: Int,
    var isMicOn: Boolean,
    var isCamOn: Boolean,
    var eventType: Int,
    var role: Int,
    var userId: Int,
    var uniqueID: String?,
    var handRaiseRequested: Boolean,
    var hmsPeer: HmsPeer?,
    var studentMetaData: HmsStudentMetaData?
) {
    /** The peer's id in the live video service; messages about a student name them by it. */
    var hmsUniqueID: String? = hmsPeer?.peerId

    /**
     * Leaves out the avatar, mic, camera, event type and peer object, and prints the identity
     * fields instead.
     */
    override fun toString() =
        "RoomParticipants(name=$name, connectionID=$connectionID, hmsUniqueID=$hmsUniqueID, role=$role, " +
            "userId=$userId, handRaiseRequested=$handRaiseRequested, studentMetaData=$studentMetaData)"
}
