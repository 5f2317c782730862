// Stand-in for the 100ms live SDK (live.hms.video, not served here): why the local peer is out of
// the room.
package live.hms.video.sdk.models

class HMSRemovedFromRoom(
    val reason: String,
    val peerWhoRemoved: HMSPeer?,
    /** True when the room was ended for everyone, false when only this peer was removed. */
    val roomWasEnded: Boolean
)
