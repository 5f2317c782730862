// Stand-in for the 100ms live SDK (live.hms.video, not served here): the room as one peer sees it.
package live.hms.video.sdk.models

class HMSRoom(
    val roomId: String,
    val localPeer: HMSLocalPeer?,
    private val peers: () -> List<HMSPeer>
) {
    val name: String get() = roomId

    /** Everyone in the room now, the local peer first. */
    val peerList: List<HMSPeer> get() = peers()
}
