// Stand-in for the 100ms live SDK (live.hms.video, not served here): what a joined peer hears about
// its room. The SDK calls it on the main thread.
package live.hms.video.sdk

import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRemovedFromRoom
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate

interface HMSUpdateListener {
    /** The local peer is in the room. */
    fun onJoin(room: HMSRoom)

    /** A peer joined, left or changed (role, metadata, name); the local peer's changes too. */
    fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer)

    /** A peer's track was added, removed, muted or unmuted; the local peer's tracks too. */
    fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer)

    /** A message from another peer, to everyone, to the local peer's role or to it alone. */
    fun onMessageReceived(message: HMSMessage)

    fun onError(error: HMSException)

    /** The local peer was removed from the room, or the room was ended. */
    fun onRemovedFromRoom(notification: HMSRemovedFromRoom) {}

    fun onReconnecting(error: HMSException) {}

    fun onReconnected() {}
}
