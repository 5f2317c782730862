// Stand-in for the 100ms live SDK (live.hms.video, not served here). Rooms live in this process:
// every HMSSDK that joins with a token for the same room_id is in the same room, sees the others'
// peers and tracks, gets their messages and hears their changes. Listener calls come on the main
// thread, in the order things happened.
package live.hms.video.sdk

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.util.Base64
import java.util.Date
import java.util.UUID
import live.hms.video.error.HMSException
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.media.tracks.HMSLocalAudioTrack
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackSource
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSMessageRecipient
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRemotePeer
import live.hms.video.sdk.models.HMSRemovedFromRoom
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.PeerState
import live.hms.video.sdk.models.enums.HMSMessageRecipientType
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sdk.models.role.HMSRole
import org.json.JSONObject

class HMSSDK private constructor(val application: Application) {

    class Builder(private val application: Application) {
        fun build() = HMSSDK(application)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var room: Room? = null
    private var local: PeerState? = null
    private var listener: HMSUpdateListener? = null
    private val remotePeers = HashMap<String, HMSRemotePeer>()
    private val remoteTracks = HashMap<String, HMSTrack>()

    /**
     * Joins the room the token names. The listener hears onJoin, then every peer already there
     * (PEER_JOINED) with its tracks (TRACK_ADDED), then the local tracks; a token the SDK can't read
     * gives onError 401, a locked room 403, and joining twice 409.
     */
    fun join(config: HMSConfig, hmsUpdateListener: HMSUpdateListener) {
        val claims = readToken(config.authtoken)
        if (claims == null) {
            post { hmsUpdateListener.onError(HMSException(401, "Invalid auth token", "The token names no room_id and role", "JOIN", true)) }
            return
        }
        synchronized(Rooms) {
            if (room != null) {
                post { hmsUpdateListener.onError(HMSException(409, "Already joined", "Leave the room before joining again", "JOIN")) }
                return
            }
            val target = Rooms.byId.getOrPut(claims.roomId) { Room(claims.roomId) }
            if (target.locked) {
                post { hmsUpdateListener.onError(HMSException(403, "Room is locked", "The room was ended and locked", "JOIN", true)) }
                return
            }
            val role = roleNamed(claims.role)
            val host = isHost(role)
            val state = PeerState(UUID.randomUUID().toString(), claims.userId, config.userName, role, config.metadata)
            val colour = 0xFF000000.toInt() or (state.peerId.hashCode() and 0x00FFFFFF)
            val trackPrefix = state.peerId.take(8)
            if (role.canPublish(AUDIO)) state.audio = HMSLocalAudioTrack("$trackPrefix-audio", !host) { onLocalMute(it) }
            if (role.canPublish(VIDEO)) state.video = HMSLocalVideoTrack(
                "$trackPrefix-video", HMSTrackSource.REGULAR, !host, HMSVideoTrackSettings(), colour
            ) { onLocalMute(it) }
            val others = target.members.toList()
            target.members.add(this)
            room = target
            local = state
            listener = hmsUpdateListener
            val localPeer = HMSLocalPeer(state)
            post { listener?.onJoin(roomView(target, localPeer)) }
            others.forEach { other ->
                val otherState = other.local ?: return@forEach
                post { listener?.onPeerUpdate(HMSPeerUpdate.PEER_JOINED, remotePeer(otherState)) }
                otherState.tracks.forEach { track ->
                    post { listener?.onTrackUpdate(HMSTrackUpdate.TRACK_ADDED, remoteTrack(track), remotePeer(otherState)) }
                }
            }
            state.tracks.forEach { track -> post { listener?.onTrackUpdate(HMSTrackUpdate.TRACK_ADDED, track, localPeer) } }
            others.forEach { other ->
                other.hearPeer(HMSPeerUpdate.PEER_JOINED, state)
                state.tracks.forEach { other.hearTrack(HMSTrackUpdate.TRACK_ADDED, it, state) }
            }
        }
    }

    /** Leaves the room; the others hear the local tracks removed and the peer leave. */
    fun leave(hmsActionResultListener: HMSActionResultListener? = null) {
        synchronized(Rooms) {
            if (room == null) {
                hmsActionResultListener?.let { l -> post { l.onError(notJoined("LEAVE")) } }
                return
            }
            quit()
        }
        hmsActionResultListener?.let { l -> post { l.onSuccess() } }
    }

    /**
     * Ends the room for everyone (only a tutor's role may): each other peer hears
     * onRemovedFromRoom with roomWasEnded; with lock, no one can join it again.
     */
    fun endRoom(reason: String, lock: Boolean, hmsActionResultListener: HMSActionResultListener) {
        synchronized(Rooms) {
            val current = room
            val me = local
            if (current == null || me == null) {
                post { hmsActionResultListener.onError(notJoined("END_ROOM")) }
                return
            }
            if (!isHost(me.role)) {
                post { hmsActionResultListener.onError(notAllowed("END_ROOM")) }
                return
            }
            current.members.filter { it !== this }.forEach { it.removed(reason, me, true) }
            if (lock) current.locked = true else Rooms.byId.remove(current.id)
            quit()
        }
        post { hmsActionResultListener.onSuccess() }
    }

    /** Takes a peer out of the room (only a tutor's role may); it hears onRemovedFromRoom. */
    fun removePeerRequest(peerToRemove: HMSRemotePeer, reason: String, hmsActionResultListener: HMSActionResultListener) {
        synchronized(Rooms) {
            val me = local
            if (room == null || me == null) {
                post { hmsActionResultListener.onError(notJoined("REMOVE_PEER")) }
                return
            }
            if (!isHost(me.role)) {
                post { hmsActionResultListener.onError(notAllowed("REMOVE_PEER")) }
                return
            }
            val target = memberFor(peerToRemove.peerID)
            if (target == null) {
                post { hmsActionResultListener.onError(noSuchPeer("REMOVE_PEER")) }
                return
            }
            target.removed(reason, me, false)
        }
        post { hmsActionResultListener.onSuccess() }
    }

    fun getLocalPeer(): HMSLocalPeer? = synchronized(Rooms) { local?.let { HMSLocalPeer(it) } }

    fun getRemotePeers(): List<HMSRemotePeer> = synchronized(Rooms) {
        room?.members?.filter { it !== this }?.mapNotNull { it.local }?.map { remotePeer(it) } ?: emptyList()
    }

    /** Everyone in the room, the local peer first. */
    fun getPeers(): List<HMSPeer> = synchronized(Rooms) { listOfNotNull<HMSPeer>(getLocalPeer()) + getRemotePeers() }

    fun getRoom(): HMSRoom? = synchronized(Rooms) {
        val current = room ?: return null
        roomView(current, getLocalPeer())
    }

    /** The roles peers can have here. */
    fun getRoles(): List<HMSRole> = listOf(roleNamed(ROLE_TUTOR), roleNamed(ROLE_STUDENT))

    /** Sends a message to every other peer. */
    fun sendBroadcastMessage(message: String, type: String, hmsMessageResultListener: HMSMessageResultListener) {
        send(message, type, HMSMessageRecipient(), hmsMessageResultListener) { true }
    }

    /** Sends a message to one peer. */
    fun sendDirectMessage(message: String, type: String, peerTo: HMSPeer, hmsMessageResultListener: HMSMessageResultListener) {
        send(message, type, HMSMessageRecipient(recipientPeer = peerTo, recipientType = HMSMessageRecipientType.PEER),
            hmsMessageResultListener) { it.peerId == peerTo.peerID }
    }

    /** Sends a message to the peers who have one of the roles. */
    fun sendGroupMessage(message: String, type: String, hmsRoles: List<HMSRole>, hmsMessageResultListener: HMSMessageResultListener) {
        val names = hmsRoles.map { it.name }.toSet()
        send(message, type, HMSMessageRecipient(recipientRoles = hmsRoles, recipientType = HMSMessageRecipientType.ROLES),
            hmsMessageResultListener) { it.role.name in names }
    }

    /** Sets the local peer's metadata; every peer, the local one too, hears METADATA_CHANGED. */
    fun changeMetadata(metadata: String, hmsActionResultListener: HMSActionResultListener) {
        synchronized(Rooms) {
            val me = local
            val current = room
            if (me == null || current == null) {
                post { hmsActionResultListener.onError(notJoined("CHANGE_METADATA")) }
                return
            }
            me.metadata = metadata
            current.members.forEach { it.hearPeer(HMSPeerUpdate.METADATA_CHANGED, me) }
        }
        post { hmsActionResultListener.onSuccess() }
    }

    /**
     * Gives a peer another role (only a tutor's role may); every peer hears ROLE_CHANGED. The
     * stand-in applies the change at once, whether or not it is forced.
     */
    fun changeRoleOfPeer(forPeer: HMSPeer, toRole: HMSRole, force: Boolean, hmsActionResultListener: HMSActionResultListener) {
        synchronized(Rooms) {
            val me = local
            val current = room
            if (me == null || current == null) {
                post { hmsActionResultListener.onError(notJoined("CHANGE_ROLE")) }
                return
            }
            if (!isHost(me.role)) {
                post { hmsActionResultListener.onError(notAllowed("CHANGE_ROLE")) }
                return
            }
            val target = memberFor(forPeer.peerID)?.local
            if (target == null) {
                post { hmsActionResultListener.onError(noSuchPeer("CHANGE_ROLE")) }
                return
            }
            target.role = toRole
            current.members.forEach { it.hearPeer(HMSPeerUpdate.ROLE_CHANGED, target) }
        }
        post { hmsActionResultListener.onSuccess() }
    }

    /** Shares the screen (a role that may publish "screen"): the others hear a screen track added. */
    fun startScreenshare(actionListener: HMSActionResultListener, mediaProjectionPermissionResultData: Intent?) {
        synchronized(Rooms) {
            val me = local
            val current = room
            if (me == null || current == null) {
                post { actionListener.onError(notJoined("SCREENSHARE")) }
                return
            }
            if (!me.role.canPublish(SCREEN) || mediaProjectionPermissionResultData == null) {
                post { actionListener.onError(notAllowed("SCREENSHARE")) }
                return
            }
            if (me.screen == null) {
                val colour = 0xFF000000.toInt() or (me.peerId.hashCode() and 0x00FFFFFF)
                val screen = HMSLocalVideoTrack(
                    "${me.peerId.take(8)}-screen", HMSTrackSource.SCREEN, false, HMSVideoTrackSettings(width = 1280, height = 720), colour
                ) { onLocalMute(it) }
                me.screen = screen
                current.members.forEach { it.hearTrack(HMSTrackUpdate.TRACK_ADDED, screen, me) }
            }
        }
        post { actionListener.onSuccess() }
    }

    fun stopScreenshare(listener: HMSActionResultListener) {
        synchronized(Rooms) {
            val me = local
            val current = room
            val screen = me?.screen
            if (me == null || current == null || screen == null) {
                post { listener.onError(notJoined("SCREENSHARE")) }
                return
            }
            me.screen = null
            current.members.forEach { it.hearTrack(HMSTrackUpdate.TRACK_REMOVED, screen, me) }
            screen.stop()
        }
        post { listener.onSuccess() }
    }

    fun isScreenShared(): Boolean = synchronized(Rooms) { local?.screen != null }

    private fun send(
        message: String,
        type: String,
        recipient: HMSMessageRecipient,
        result: HMSMessageResultListener,
        isFor: (PeerState) -> Boolean
    ) {
        val sent: HMSMessage
        synchronized(Rooms) {
            val me = local
            val current = room
            if (me == null || current == null) {
                post { result.onError(notJoined("SEND_MESSAGE")) }
                return
            }
            // The sender's own clock stands in for the server receive time, because no server is
            // involved.
            val time = Date()
            current.members.filter { it !== this && it.local?.let(isFor) == true }.forEach { it.hearMessage(message, type, recipient, time, me) }
            sent = HMSMessage(message, type, recipient, time, HMSLocalPeer(me))
        }
        post { result.onSuccess(sent) }
    }

    private fun onLocalMute(track: HMSTrack) {
        synchronized(Rooms) {
            val me = local ?: return
            val update = if (track.isMute) HMSTrackUpdate.TRACK_MUTED else HMSTrackUpdate.TRACK_UNMUTED
            room?.members?.forEach { it.hearTrack(update, track, me) }
        }
    }

    /** Leaves the room it is in, telling the others; called holding the lock. */
    private fun quit() {
        val current = room ?: return
        val me = local ?: return
        current.members.remove(this)
        current.members.forEach { other ->
            me.tracks.forEach { other.hearTrack(HMSTrackUpdate.TRACK_REMOVED, it, me) }
            other.hearPeer(HMSPeerUpdate.PEER_LEFT, me)
        }
        if (current.members.isEmpty() && !current.locked) Rooms.byId.remove(current.id)
        me.video?.stop()
        me.screen?.stop()
        remoteTracks.values.forEach { (it as? HMSRemoteVideoTrack)?.detach() }
        remoteTracks.clear()
        remotePeers.clear()
        room = null
        local = null
        listener = null
    }

    private fun removed(reason: String, by: PeerState, roomEnded: Boolean) {
        val heard = listener
        val notification = HMSRemovedFromRoom(reason, remotePeer(by), roomEnded)
        quit()
        post { heard?.onRemovedFromRoom(notification) }
    }

    private fun hearPeer(type: HMSPeerUpdate, state: PeerState) {
        val peer = if (state === local) HMSLocalPeer(state) else remotePeer(state)
        if (type == HMSPeerUpdate.PEER_LEFT) {
            remotePeers.remove(state.peerId)
            state.tracks.forEach { (remoteTracks.remove(it.trackId) as? HMSRemoteVideoTrack)?.detach() }
        }
        post { listener?.onPeerUpdate(type, peer) }
    }

    private fun hearTrack(type: HMSTrackUpdate, track: HMSTrack, state: PeerState) {
        val local = state === this.local
        val seen = if (local) track else remoteTrack(track)
        val peer = if (local) HMSLocalPeer(state) else remotePeer(state)
        if (type == HMSTrackUpdate.TRACK_REMOVED && !local) (remoteTracks.remove(track.trackId) as? HMSRemoteVideoTrack)?.detach()
        post { listener?.onTrackUpdate(type, seen, peer) }
    }

    private fun hearMessage(message: String, type: String, recipient: HMSMessageRecipient, time: Date, from: PeerState) {
        val seen = HMSMessage(message, type, recipient, time, remotePeer(from))
        post { listener?.onMessageReceived(seen) }
    }

    private fun remotePeer(state: PeerState): HMSRemotePeer =
        remotePeers.getOrPut(state.peerId) { HMSRemotePeer(state) { track -> track?.let { remoteTrack(it) } } }

    private fun remoteTrack(origin: HMSTrack): HMSTrack = synchronized(Rooms) {
        remoteTracks.getOrPut(origin.trackId) {
            when (origin) {
                is HMSLocalAudioTrack -> HMSRemoteAudioTrack(origin)
                is HMSLocalVideoTrack -> HMSRemoteVideoTrack(origin)
                else -> origin
            }
        }
    }

    private fun memberFor(peerId: String) = room?.members?.firstOrNull { it.local?.peerId == peerId }

    private fun roomView(current: Room, localPeer: HMSLocalPeer?) = HMSRoom(current.id, localPeer) {
        listOfNotNull<HMSPeer>(getLocalPeer()) + getRemotePeers()
    }

    private fun post(block: () -> Unit) {
        mainHandler.post(block)
    }

    private class Claims(val roomId: String, val role: String, val userId: String)

    /** A JWT's claims: room_id and role (both needed) and user_id. */
    private fun readToken(token: String): Claims? = try {
        val parts = token.split(".")
        if (parts.size < 2) null else {
            // This only base64url-decodes the payload. The real SDK's server rejects a token whose
            // signature or expiry does not check out, but no signature or exp claim is checked
            // here.
            val json = JSONObject(String(Base64.getUrlDecoder().decode(parts[1].trimEnd('=')), Charsets.UTF_8))
            val roomId = json.optString("room_id")
            val role = json.optString("role")
            if (roomId.isEmpty() || role.isEmpty()) null
            else Claims(roomId, role, json.optString("user_id", UUID.randomUUID().toString()))
        }
    } catch (e: IllegalArgumentException) {
        null
    } catch (e: org.json.JSONException) {
        null
    }

    /**
     * Here what a role may publish follows from its name alone. In the real SDK, each role's
     * publish rights and permissions come from the room's template on the server, and those roles
     * are the ones getRoles gives.
     */
    private fun roleNamed(name: String) =
        HMSRole(name, if (name == ROLE_TUTOR || name == ROLE_HOST) listOf(AUDIO, VIDEO, SCREEN) else listOf(AUDIO))

    /**
     * Permission here means the role is named tutor or host. The real SDK checks the role's own
     * permissions, such as end room, remove others or change role.
     */
    private fun isHost(role: HMSRole) = role.name == ROLE_TUTOR || role.name == ROLE_HOST

    private fun notJoined(action: String) = HMSException(6002, "Not in a room", "Join a room first", action)

    private fun notAllowed(action: String) = HMSException(403, "Not allowed", "The local peer's role may not do this", action)

    private fun noSuchPeer(action: String) = HMSException(404, "Peer not found", "The peer is not in the room", action)

    /** One room: the SDKs of the peers in it, in the order they joined. */
    private class Room(val id: String) {
        val members = ArrayList<HMSSDK>()
        var locked = false
    }

    /** The rooms of this process, by room id; its lock guards every room. */
    private object Rooms {
        val byId = HashMap<String, Room>()
    }

    private companion object {
        const val ROLE_TUTOR = "tutor"
        const val ROLE_HOST = "host"
        const val ROLE_STUDENT = "student"
        const val AUDIO = "audio"
        const val VIDEO = "video"
        const val SCREEN = "screen"
    }
}
