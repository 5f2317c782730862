/*
 * Holds the app's single live room session through the eager singleton instance. join builds the
 * SDK on first use and hands it updateListener. The SDK's callbacks set the joined flag and
 * roomStatus, update LiveRoom's participants and pass each event on to every RoomListener.
 * Leaving, ending, removal and terminal errors all go through left() to reset that state. The
 * participant bookkeeping methods edit LiveRoom's list and then post a ListUpdateEvent on the bus
 * so screens can redraw. Calls that need the SDK do nothing, or report false, before a join.
 */
package services

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.antmedia.Events
import co.valmera.app.data.model.antmedia.JoinSession
import co.valmera.app.data.model.antmedia.RoomParticipants
import co.valmera.app.data.model.hms.HmsStudentMetaData
import co.valmera.app.ui.antmedia.ui.session.rtc.models.RTCConfig
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import events.ListUpdateEvent
import hms.HmsErrorModel
import hms.HmsPeer
import hms.RoomState
import java.util.concurrent.CopyOnWriteArrayList
import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSMessageResultListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRemotePeer
import live.hms.video.sdk.models.HMSRemovedFromRoom
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import mj.Logger
import models.SessionEvent
import peer.PeerUpdateType

/**
 * The app's side of the live room: joins it through the live video SDK, turns its own mic and
 * camera on and off, sends messages, keeps the room's participants and chat ([roomState]), and
 * passes what the room reports, in the app's terms, to the [RoomListener]s and the room's
 * [LiveEventBus].
 */
class AppServices private constructor() {

    /** What the room reports, on the main thread. */
    interface RoomListener {
        /** The local user is in the room. */
        fun onJoined(state: RoomState) {}

        /** Someone else joined or left, or someone's role changed. */
        fun onPeerUpdate(type: PeerUpdateType, peer: HmsPeer) {}

        /** A peer (the local one too) changed its metadata. */
        fun onMetadataChanged(peer: HmsPeer) {}

        /** A track was added, removed, muted or unmuted (the local ones too). */
        fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HmsPeer) {}

        /** Another peer sent a message to everyone or to the local user. */
        fun onMessage(message: String, type: String, sender: HmsPeer?) {}

        fun onError(error: HmsErrorModel) {}

        /** The local user is out of the room: removed, or the room was ended ([roomEnded]). */
        fun onRemovedFromRoom(roomEnded: Boolean) {}

        fun onReconnecting() {}

        fun onReconnected() {}
    }

    private val bus = LiveEventBus()
    private val room = LiveRoom(bus)
    /**
     * Copy-on-write, so a listener may remove itself from inside a callback without disturbing the
     * loop in progress.
     */
    private val listeners = CopyOnWriteArrayList<RoomListener>()
    /**
     * Starts as not joined and is changed only by onJoin and left().
     */
    private val roomStatus = MutableLiveData(RoomState(false))
    private val gson = Gson()
    /**
     * Created on the first join and kept afterwards, even after leaving, for later rejoins.
     */
    private var sdk: HMSSDK? = null
    /**
     * True from onJoin until left(); isInRoom reports it.
     */
    private var joined = false
    private var recordingStopped = false

    fun addRoomListener(listener: RoomListener) {
        // Adding the same listener twice still gives one entry, so it hears each callback once.
        listeners.addIfAbsent(listener)
    }

    fun removeRoomListener(listener: RoomListener) {
        listeners.remove(listener)
    }

    /**
     * Joins the room [config]'s token names, as [userName] (the user id when none is given); a
     * room it is in already is left first, so this also rejoins. [RoomListener.onJoined] follows.
     */
    fun join(config: RTCConfig, userName: String? = null) {
        val token = config.authToken
        // Without a token the join is refused at once: every listener gets a terminal 401 error,
        // and the SDK is not touched.
        if (token.isNullOrEmpty()) {
            listeners.forEach { it.onError(HmsErrorModel(401, "No auth token to join the room", true)) }
            return
        }
        // The SDK reports a room only while it is in one. Leaving first and clearing the old
        // participants and chat keeps them from mixing with the new room's.
        if (sdk?.getRoom() != null) {
            sdk?.leave(logResult("rejoin"))
            left()
        }
        // Example: with no userName and a null userId, the user joins with an empty name.
        val name = userName ?: config.userId.orEmpty()
        Logger.d(TAG, "join: room ${config.roomId} as $name")
        // The join is asynchronous: joined turns true only when updateListener.onJoin runs.
        sdk().join(HMSConfig(name, token, config.metaData.orEmpty()), updateListener)
    }

    fun isInRoom(): Boolean = joined

    /** Where the local user stands with the room: joined or not, and the room's id. */
    fun roomStateLiveData(): LiveData<RoomState> = roomStatus

    /** Leaves the room; the others stay in it. */
    fun leaveRoom() {
        // Outside a room there is nothing to leave, and left() does not run either.
        if (sdk?.getRoom() == null) return
        sdk?.leave(logResult("leaveRoom"))
        left()
    }

    /** Ends the room for everyone in it (the tutor's role only). */
    fun endRoom() {
        if (sdk?.getRoom() == null) return
        // Local state is cleared at once, without waiting for the SDK's result, which is only
        // logged.
        sdk?.endRoom("The tutor ended the session", false, logResult("endRoom"))
        left()
    }

    /** Takes a peer out of the room (the tutor's role only). */
    fun removePeer(peerId: String, reason: String) {
        // Only remote peers are searched, so an unknown id, or the local user's own id, does
        // nothing and reports nothing.
        val peer = sdk?.getRemotePeers()?.firstOrNull { it.peerID == peerId } ?: return
        sdk?.removePeerRequest(peer, reason, logResult("removePeer"))
    }

    fun muteAudio(muted: Boolean) {
        sdk?.getLocalPeer()?.audioTrack?.setMute(muted)
    }

    fun setVideoEnabled(enabled: Boolean) {
        // The SDK mutes rather than disables, so enabled true means unmuted. With no local video
        // track, this does nothing.
        sdk?.getLocalPeer()?.videoTrack?.setMute(!enabled)
    }

    fun updateMicCam(mic: Boolean, cam: Boolean) {
        // mic true unmutes audio and cam true unmutes video: for example, (true, false) lets the
        // user speak with the camera off.
        muteAudio(!mic)
        setVideoEnabled(cam)
    }

    /** The local camera, for showing it on the user's own renderer. */
    /** The live video SDK once the room has been joined. */
    fun getSdk(): HMSSDK? = sdk

    fun localVideoTrack(): HMSLocalVideoTrack? = sdk?.getLocalPeer()?.videoTrack

    /** Everyone in the room, the local user first. */
    fun getPeerList(): List<HmsPeer> = sdk?.getPeers()?.map { it.toHmsPeer() } ?: emptyList()

    /** The local user's peer id, or "" outside a room. */
    fun getLocalStreamId(): String = sdk?.getLocalPeer()?.peerID.orEmpty()

    /** Sends [message] to everyone else; [onResult] hears whether it went. */
    fun sendBroadcastMessage(message: String, type: String, onResult: ((Boolean) -> Unit)? = null) {
        // Read once, so the null check and the send use the same SDK.
        val current = sdk
        if (current == null) {
            onResult?.invoke(false)
            return
        }
        current.sendBroadcastMessage(message, type, messageResult("sendBroadcastMessage", onResult))
    }

    /** Sends [message] to the peer [peerId] alone; [onResult] hears whether it went. */
    fun sendDirectMessage(message: String, type: String, peerId: String, onResult: ((Boolean) -> Unit)? = null) {
        // The target must be a remote peer. Otherwise onResult gets false at once and nothing is
        // sent.
        val peer: HMSRemotePeer? = sdk?.getRemotePeers()?.firstOrNull { it.peerID == peerId }
        if (peer == null) {
            onResult?.invoke(false)
            return
        }
        sdk?.sendDirectMessage(message, type, peer, messageResult("sendDirectMessage", onResult))
    }

    /** Sets the metadata (JSON) the local user's peer carries; everyone hears the change. */
    fun changeMetadata(metadata: String) {
        sdk?.changeMetadata(metadata, logResult("changeMetadata"))
    }

    // ---- the room's records ----

    fun getParticipants(): MutableList<RoomParticipants> = room.participantList()

    /** The participants, as the session manager calls them. */
    fun getUserList(): MutableList<RoomParticipants> = room.participantList()

    /** Adds the peer that joined to the participant list. */
    fun addParticipant(join: JoinSession, peer: HmsPeer) {
        // Tutors get 0 in the entry's role slot and everyone else gets 1. A customer id that is
        // not a whole number becomes 0.
        val tutor = peer.role().name() == ROLE_TUTOR
        room.participantList().add(
            RoomParticipants(
                join.name,
                join.connectionID,
                android.R.drawable.sym_contact_card,
                join.isMicStatus,
                false,
                SessionEvent.REJECTED.ordinal,
                if (tutor) 0 else 1,
                peer.customerId()?.toIntOrNull() ?: 0,
                join.uniqueID,
                false,
                peer,
                studentMetaData(peer.metadata())
            ).also { it.hmsUniqueID = join.huid }
        )
        // Every addition is announced, unlike in addEvent below.
        notifyParticipantsChanged()
    }

    /** Records a participant's going and takes them out of the list. */
    fun addEvent(event: Events) {
        // Only a removal triggers the notice; an event naming nobody in the list is recorded
        // without one.
        if (room.record(event)) notifyParticipantsChanged()
    }

    /** A peer left the session: recorded, out of the list, and the list's listeners told. */
    fun leftSession(event: Events) {
        // The notice goes out even when nobody matched.
        room.record(event)
        notifyParticipantsChanged()
    }

    /** Tells the room's listeners how many are in the participant list now. */
    fun notifyParticipantsChanged() {
        // The event carries 0 and the list's size: for example, 0 and 5 with five participants.
        bus.send(ListUpdateEvent(0, room.participantList().size))
    }

    /**
     * Notes a stream's status on the participant it belongs to (by connection id): [code] as its
     * last event, and mic and camera off when [stopped].
     */
    fun updateStreamStatus(stopped: Boolean, code: Int, streamId: String) {
        // A stream id that matches no connection id is ignored, with no notice.
        val participant = room.participantList().firstOrNull { it.connectionID == streamId } ?: return
        participant.eventType = code
        if (stopped) {
            participant.isMicOn = false
            participant.isCamOn = false
        }
        notifyParticipantsChanged()
    }

    fun setRecordingStopped(stopped: Boolean) {
        recordingStopped = stopped
    }

    fun isRecordingStopped() = recordingStopped

    // ---- chat ----

    /** How many chat lines came in since the chat was last seen. */
    fun getChatCount(): LiveData<Int> = room.chatCount()

    fun resetChatCount() = room.resetChatCount()

    fun onChatOpened() = room.resetChatCount()

    // ---- the room's event stream, under the names the room's code uses ----

    fun getEventBus(): LiveEventBus = bus

    fun eventBus(): LiveEventBus = bus

    fun getRxBus(): LiveEventBus = bus

    fun liveEventBus(): LiveEventBus = bus

    /**
     * Built once with the application context and reused by every later call.
     */
    private fun sdk(): HMSSDK = sdk ?: HMSSDK.Builder(ValmeraApplication.getInstance()).build().also { sdk = it }

    /**
     * MutableLiveData.setValue must run on the main thread, so left() and its callers are expected
     * to run there.
     */
    private fun left() {
        joined = false
        room.clear()
        roomStatus.value = RoomState(false)
    }

    /**
     * Empty or malformed metadata gives null rather than an exception.
     */
    private fun studentMetaData(metadata: String?): HmsStudentMetaData? =
        if (metadata.isNullOrEmpty()) null else try {
            gson.fromJson(metadata, HmsStudentMetaData::class.java)
        } catch (e: JsonSyntaxException) {
            null
        }

    /**
     * Tutors get null in the sixth field; other roles repeat their customer user id there.
     */
    private fun HMSPeer.toHmsPeer() = HmsPeer(
        peerID,
        name,
        customerUserID,
        HmsPeer.Role(hmsRole.name),
        metadata,
        if (hmsRole.name == ROLE_TUTOR) null else customerUserID,
        isLocal
    )

    /**
     * Used for fire-and-forget actions: the outcome is only logged, and callers never hear it.
     */
    private fun logResult(action: String) = object : HMSActionResultListener {
        override fun onSuccess() {
            Logger.d(TAG, "$action: done")
        }

        override fun onError(error: HMSException) {
            Logger.e(TAG, "$action: ${error.code} ${error.message}")
        }
    }

    private fun messageResult(action: String, onResult: ((Boolean) -> Unit)?) = object : HMSMessageResultListener {
        override fun onSuccess(hmsMessage: HMSMessage) {
            onResult?.invoke(true)
        }

        override fun onError(error: HMSException) {
            Logger.e(TAG, "$action: ${error.code} ${error.message}")
            onResult?.invoke(false)
        }
    }

    /**
     * Turns each SDK callback into the app's terms before any RoomListener sees it.
     */
    private val updateListener = object : HMSUpdateListener {
        override fun onJoin(room: HMSRoom) {
            joined = true
            val state = RoomState(true, room.roomId)
            roomStatus.value = state
            listeners.forEach { it.onJoined(state) }
        }

        override fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) {
            val hmsPeer = peer.toHmsPeer()
            when (type) {
                HMSPeerUpdate.PEER_JOINED -> listeners.forEach { it.onPeerUpdate(PeerUpdateType.PEER_JOINED, hmsPeer) }
                HMSPeerUpdate.PEER_LEFT -> listeners.forEach { it.onPeerUpdate(PeerUpdateType.PEER_LEFT, hmsPeer) }
                HMSPeerUpdate.ROLE_CHANGED -> listeners.forEach { it.onPeerUpdate(PeerUpdateType.ROLE_CHANGED, hmsPeer) }
                HMSPeerUpdate.METADATA_CHANGED -> {
                    // A student's hand raise travels in its metadata: the participant list shows it.
                    room.participantList().firstOrNull { it.hmsUniqueID == hmsPeer.peerId }?.studentMetaData = studentMetaData(hmsPeer.metadata())
                    notifyParticipantsChanged()
                    listeners.forEach { it.onMetadataChanged(hmsPeer) }
                }
                // Name changes are not passed on.
                HMSPeerUpdate.NAME_CHANGED -> {}
            }
        }

        override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) {
            val hmsPeer = peer.toHmsPeer()
            listeners.forEach { it.onTrackUpdate(type, track, hmsPeer) }
        }

        override fun onMessageReceived(message: HMSMessage) {
            val sender = message.sender?.toHmsPeer()
            listeners.forEach { it.onMessage(message.message, message.type, sender) }
        }

        override fun onError(error: HMSException) {
            Logger.e(TAG, "onError: ${error.code} ${error.message}")
            // A terminal error drops the room state before the listeners hear of it, so they
            // already see the user out of the room.
            if (error.isTerminal && joined) left()
            val model = HmsErrorModel(error.code, error.description, error.isTerminal)
            listeners.forEach { it.onError(model) }
        }

        override fun onRemovedFromRoom(notification: HMSRemovedFromRoom) {
            // State is reset before the listeners run, so isInRoom is false inside their
            // callbacks.
            left()
            listeners.forEach { it.onRemovedFromRoom(notification.roomWasEnded) }
        }

        override fun onReconnecting(error: HMSException) {
            listeners.forEach { it.onReconnecting() }
        }

        override fun onReconnected() {
            listeners.forEach { it.onReconnected() }
        }
    }

    /** Keeps the poll the room shows on its main screen (its index) for the session's next start. */
    fun onIndexSelected(index: String) =
        co.valmera.app.ValmeraApplication.getInstance().getApplicationComponent().dataManager().setSelectedPollOnMainScreen(index)

    companion object {
        private const val TAG = "AppServices"
        private const val ROLE_TUTOR = "tutor"

        // Created eagerly when the class loads. The private constructor keeps it the only
        // instance, and every accessor below returns it.
        @JvmField
        val instance = AppServices()

        @JvmStatic
        fun getInstance(): AppServices = instance

        fun instance(): AppServices = instance

        /** The room's participants, chat and poll events. */
        @JvmStatic
        fun roomState(): LiveRoom = instance.room
    }
}
