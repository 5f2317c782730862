// Stand-in for the 100ms live SDK (live.hms.video, not served here): a peer in the room, the local
// one or another as the local one sees it. Two peers are equal when their peer ids are.
package live.hms.video.sdk.models

import live.hms.video.media.tracks.HMSAudioTrack
import live.hms.video.media.tracks.HMSLocalAudioTrack
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.models.role.HMSRole

abstract class HMSPeer internal constructor(internal val state: PeerState) {
    val peerID: String get() = state.peerId
    val name: String get() = state.name
    /** The user id the auth token named. */
    val customerUserID: String get() = state.userId
    val metadata: String get() = state.metadata
    val hmsRole: HMSRole get() = state.role

    abstract val isLocal: Boolean
    abstract val audioTrack: HMSAudioTrack?
    abstract val videoTrack: HMSVideoTrack?
    /** Tracks besides the camera and mic: a screen share. */
    abstract val auxiliaryTracks: List<HMSTrack>

    override fun equals(other: Any?) = other is HMSPeer && other.peerID == peerID

    override fun hashCode() = peerID.hashCode()

    override fun toString() = "${javaClass.simpleName}($peerID, $name, ${hmsRole.name})"
}

class HMSLocalPeer internal constructor(state: PeerState) : HMSPeer(state) {
    override val isLocal: Boolean get() = true
    override val audioTrack: HMSLocalAudioTrack? get() = state.audio
    override val videoTrack: HMSLocalVideoTrack? get() = state.video
    override val auxiliaryTracks: List<HMSTrack> get() = listOfNotNull(state.screen)
}

class HMSRemotePeer internal constructor(state: PeerState, private val view: (HMSTrack?) -> HMSTrack?) :
    HMSPeer(state) {
    override val isLocal: Boolean get() = false
    override val audioTrack: HMSAudioTrack? get() = view(state.audio) as HMSAudioTrack?
    override val videoTrack: HMSVideoTrack? get() = view(state.video) as HMSVideoTrack?
    override val auxiliaryTracks: List<HMSTrack> get() = listOfNotNull(view(state.screen))
}

/** What the room knows of one peer; each peer's SDK shows it through its own peer objects. */
internal class PeerState(
    val peerId: String,
    val userId: String,
    val name: String,
    @Volatile var role: HMSRole,
    @Volatile var metadata: String
) {
    @Volatile var audio: HMSLocalAudioTrack? = null
    @Volatile var video: HMSLocalVideoTrack? = null
    @Volatile var screen: HMSLocalVideoTrack? = null

    val tracks: List<HMSTrack> get() = listOfNotNull(audio, video, screen)
}
