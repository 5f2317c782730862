/*
 * Drives the live room through one model shared by its screens. Server steps go through call,
 * which runs them on io, delivers on ui and keeps each subscription in compositeDisposable. A
 * failure becomes a SessionError for the join, start and end steps, or an alert message for the
 * rest. The live video room is reached through AppServices: connectWithConfig registers
 * roomListener and joins, and the listener turns room callbacks into flags and LiveData the
 * activity observes. The usual order is createSession or getExistingSession, then joinHmsSession
 * for the token, then connectWithConfig. onSessionClosed or onCleared remove the listener.
 */
package viewmodel

import analytics.AnalyticsTracker
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.media3.exoplayer.ExoPlayer
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.LeaderboardData
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.antmedia.RoomParticipants
import co.valmera.app.data.model.hms.PollResult
import co.valmera.app.data.model.antmedia.SubmitPollData
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingData
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingDataV3
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingSessionResponse
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingSessionResponseV3
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.hms.HMSMetaDataValues
import co.valmera.app.data.model.hms.HmsStudentMetaData
import co.valmera.app.data.model.hms.MetaDataStateFromDB
import co.valmera.app.data.model.hms.PinnedChatData
import co.valmera.app.data.model.hms.responseModel.HmsStreamUrlResponse
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.data.model.hms.v3.JoinHmsSessionResponseV3
import co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.antmedia.ui.session.rtc.models.MessageAction
import co.valmera.app.ui.antmedia.ui.session.rtc.models.MessageActionData
import co.valmera.app.ui.antmedia.ui.session.rtc.models.MessageActionModel
import co.valmera.app.ui.antmedia.ui.session.rtc.models.RTCConfig
import co.valmera.app.ui.antmedia.ui.session.rtc.models.toJson
import co.valmera.app.ui.base.BaseViewModel
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import data.DataManager
import events.LiveEntityEvent
import hms.HmsErrorModel
import hms.RoomState
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import hms.HmsPeer
import peer.PeerUpdateType
import live.hms.video.media.tracks.HMSAudioTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackSource
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.media.tracks.HMSVideoTrack
import livesession.CountdownState
import mj.Logger
import models.SessionEvent
import handraise.HandRaiseState
import requests.SessionRequest
import schedulers.SchedulerProvider
import services.AppServices
import utils.AppConstants
import y8.LiveExoPlayer
import javax.inject.Inject

/**
 * The live room's model: the session on the server (join, start, end, leave, metadata, polls,
 * hand raises, chat count, recording), the room on the live video service, and the plain state
 * the room's views read (media, hand raise, connection, player and layout flags).
 */
class LiveSessionViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    /**
     * One Gson instance, reused for every request body and every answer parsed here.
     */
    private val gson = Gson()

    // ---- the session ----
    private var sessionIdValue = -1
    /**
     * Written only by updateSessionId, together with sessionIdValue. It keeps the id the room was
     * opened with, while sessionIdValue changes with every later load or join.
     */
    private var defaultSessionId = -1
    private var entityKey: String? = ""
    /**
     * Compared with MULTIPLE_COURSE to tell an entity session from a plain one.
     */
    private var entityKind = 0
    private var entityName: String? = ""
    /**
     * -1 until setParticipantRole is called. While it is negative, isTutor falls back to the
     * stored user type.
     */
    private var participantRole = -1
    /**
     * Sent as "role" in the join body. It stays student unless setParticipantRole(0) or setRole
     * changes it.
     */
    private var role = "student"
    private var agoraFlag = false
    /**
     * -1 when no type was given. The end request sends whatever value was last set.
     */
    private var agoraType = -1
    private var sessionTitle = ""
    private var sessionDescription = ""
    private var existingSession: String? = null
    private var pcSession = false
    private var peerPcSession = false
    private var sessionTypeName: String? = null
    private var paramList: ParamList? = null
    private var meetingOwner = false
    /**
     * Set by loadSessionData when the server returns a course, or by setCourse. Whether it is
     * present and its two timer flags decide getSessionMode and the course timer checks.
     */
    private var liveCourse: LiveCourse? = null
    /**
     * Empty until loadSessionData reads shareLink from the session.
     */
    private var shareLink = ""

    /** PARAM_TYPE of the intent: what the session is for. */
    @set:JvmName("assignSessionType")
    var sessionType = -1
    /**
     * Together with v3Session, it sends joins to the V3 endpoint; see isV3Session.
     */
    var newServicesEnabled = false
    /**
     * Read from stored data on every access, not kept here.
     */
    val userId: Int get() = dataManager.getUserId()

    // ---- the room on the live video service ----
    @get:JvmName("roomIdValue")
    var roomId: String? = null
        /**
         * Written through setRoomId, which also stores the id in DataManager, and directly by
         * connectWithConfig and onJoined, which set only this field.
         */
        private set
    /**
     * The room token from the join answer. rejoinSession, and a join config without authToken, use
     * it again.
     */
    private var token: String? = null
    private var streamKey: String? = null
    private var streamId: String? = null
    private var meetingUrl: String? = null
    private var rejoinDelay = 0L
    private var seekbar = false
    private var mirrorMode = 0
    private var echoCancellation = false
    /**
     * Makes getSessionLimit answer 2 instead of 1.
     */
    private var doubleStudentCount = false
    private var hideStudentCount = false
    /**
     * A hybrid session is not in streaming mode, offers no hand raise, and counts as restricted
     * mode.
     */
    private var hybridSession = false
    /**
     * Zero lag also leaves streaming mode, removes the quality choice and, with webRtcEnabled,
     * turns on the zero-lag view.
     */
    private var zeroLag = false
    private var webRtcEnabled = false
    private var allowHandraise = true
    /**
     * With dualVideos, shouldUpdateVideoLayout asks for a new layout even without a shared screen.
     */
    private var dualVideos = false
    /**
     * Turns chat off whatever the chat switch says. It is set from the stored session values or by
     * setNoChats.
     */
    private var noChats = false
    private var localLogEnabled = false
    /**
     * The stream address, set by the join answer, publishStream or setHlsPlayback. Null or empty
     * makes isHlsEnabled false.
     */
    private var hlsUrl: String? = null
    /**
     * Set by getExistingSessionV3. From then on, joinHmsSession uses the V3 endpoint.
     */
    private var v3Session = false
    /**
     * True from onJoined until a leave or a removal. Every call into the room service (end, leave,
     * broadcast, the student's metadata) checks it first.
     */
    private var hmsJoined = false
    /**
     * Read back only by getSessionStatus, which gives an empty string while it is unset.
     */
    private var hmsJoinStatus: String? = null
    private var retryingHmsConnection = false

    // ---- session progress ----
    private var sessionStarted = false
    /**
     * The value sessionStarted had before its last change, copied again on a successful start. It
     * tells a restart from a first start.
     */
    private var sessionAlreadyStarted = false
    private var sessionStopped = false
    private var sessionPaused = false
    /**
     * Live on the server. A successful start or a read status of live sets it, and a successful
     * end clears it. getRoomId and several stream and player checks depend on it.
     */
    private var sessionLive = false
    /**
     * Set by a successful end, by the room ending, or by setLiveEnded. getSessionState ranks it
     * above every other state.
     */
    private var sessionEnded = false
    private var liveEnded = false
    private var classStarted = false
    private var connecting = false
    private var joinFailed = false
    private var timeUp = false
    private var sessionTimeExceeded = false
    private var loading = false
    private var showCancel = false
    /**
     * -1 until the room records a time.
     */
    private var lastMonitoredTime = -1
    private var recordingOn = false
    /**
     * recordingOn as text, "1" or "0", for callers that want a string.
     */
    private var recordingStatus = "0"
    /**
     * Set by any leave or removal, and cleared only by resetSession. Together with hmsJoined, it
     * decides whether messages can go out and whether a rejoin is needed.
     */
    private var leftRoom = false
    var rejoinSession = false
    var isActiveSession = false
    var isFinishing = false
    var isPaused = false
    var isPublishing = false
    var isRejoining = false
    var isTimerRunning = false
    var isStreamLive = false
    var isActivityReady = false
    var isActivityHandRaise = false
    var isAms = false
    var isVideoShown = false
    var isInternetObserved = false
    var isInternetStatusReceived = false
    var joinedFlag = false
    /**
     * A step the activity holds back to run later. The model only keeps it.
     */
    var pendingAction: (() -> Unit)? = null

    // ---- media ----
    /** The tutor's own microphone and camera. */
    @get:JvmName("mediaStateValue")
    val mediaState = MediaState()
    /**
     * What the room reports of the remote tutor's mic and camera, updated from track events.
     * setMicEnabled and setCamEnabled also write it, so on the tutor's own device it follows the
     * local switches.
     */
    private val tutorMediaState = MediaState()
    /**
     * The session-wide mic and camera rules from metadata or from a join. syncSessionState copies
     * this user's switches into it, and isMicAllowed reads it.
     */
    private val sessionMediaState = MediaState()
    /**
     * Named camEnabledFlag and assignCamEnabled in Java. Writing it changes only mediaState.cam;
     * the room's video stays as it was until updateCam or syncMediaState.
     */
    var isCamEnabled: Boolean
        @JvmName("camEnabledFlag") get() = mediaState.cam
        @JvmName("assignCamEnabled") set(value) { mediaState.cam = value }
    /**
     * Writes only mediaState.mic. updateMic or syncMediaState is what mutes or unmutes the room's
     * audio.
     */
    var isMicEnabled: Boolean
        @JvmName("micEnabledFlag") get() = mediaState.mic
        @JvmName("assignMicEnabled") set(value) { mediaState.mic = value }
    private var tutorVideoActive = false
    private var tutorMuted = false
    private var studentAudioMuted = false
    private var videoEnabled = true
    private var videoVisible = true
    private var screenShareEnabled = false
    private var screenShared = false
    private var screenSharing = false
    /**
     * Player volume, 10.0 until setVolume.
     */
    private var volume = 10.0
    private var scalingType = "SCALE_ASPECT_FIT"
    private var scaleType = "SCALE_ASPECT_FIT"
    private var portraitMode = false
    /**
     * Flipped by updateCameraOption; true means the front camera.
     */
    private var frontCamera = true
    private var cameraViewLocked = false
    private var deviceType = 0
    /**
     * The last audio track the room reported for a remote peer.
     */
    var audioTrack: HMSAudioTrack? = null
    var tutorVideoSource: HMSVideoTrack? = null
    /**
     * setTutorTrack keeps this and tutorVideoSource pointing at the same track.
     */
    private var tutorTrack: HMSVideoTrack? = null
    private var screenTrack: HMSVideoTrack? = null
    private var localSink: VideoSinkHolder? = null
    private var remoteSink: VideoSinkHolder? = null
    private var rendering = false

    // ---- player ----
    private var playerReady = false
    /**
     * Also set by setPlaybackStarted, so starting playback marks the player active and stopping it
     * marks it inactive.
     */
    private var playerActive = false
    private var playbackStarted = false
    private var timeBarSetup = false
    /**
     * Replaced whole by setMediaItems. getMediaItems hands out this same list.
     */
    private var mediaItems = arrayListOf<String>()
    /**
     * Milliseconds: the player's position as last noted by observePlayerStats.
     */
    var playerPosition = 0L
    var videoHeight = ""
    var selectedQuality = ""
    val videoQualities = arrayListOf<String>()

    // ---- hand raise ----
    @get:JvmName("handRaiseStateValue")
    @set:JvmName("assignHandRaiseState")
    var handRaiseState: HandRaiseState = HandRaiseState.HR_NONE
    /**
     * Set from the metadata hr key, by updateSessionState and by setHandRaiseEnabled. When it and
     * allowHandraise are both false, a student's request is refused.
     */
    private var handRaiseEnabled = true
    private var handRaiseVisible = true
    private var handRaiseIconVisible = true
    private var handRaiseFlag = true
    /**
     * True while a hand-raise change is on its way. Only the server's answer clears it.
     */
    private var handRaiseProcessing = false
    private var handRaiseRequested = false
    private var handRaised = false
    /**
     * Set by setOnStage. It decides isViewerMode, isActiveSpeaker and isAcceptedMode.
     */
    private var onStage = false
    private var cancelHandRaiseDialog = false
    /**
     * User ids whose hand is raised or accepted, rebuilt whole from each list the server returns.
     */
    private val raisedHands = mutableSetOf<String>()

    /**
     * Named handRaiseActiveFlag and assignHandRaiseActive in Java. handRaiseActive and
     * setHandRaiseActive write this same field.
     */
    @get:JvmName("handRaiseActiveFlag")
    @set:JvmName("assignHandRaiseActive")
    var isHandRaiseActive = false

    /**
     * The Java name avoids a clash with the function isHandRaised(), which would otherwise compile
     * to the same signature.
     */
    @get:JvmName("handRaisedFlag")
    val isHandRaised: Boolean get() = handRaised
    /**
     * Locked only when both the room's hr switch and allowHandraise are off; either one on keeps
     * hand raises open.
     */
    val isHandraiseLocked: Boolean get() = !handRaiseEnabled && !allowHandraise
    var studentMetaData: HmsStudentMetaData? = null
    /**
     * Null until setTutorMetaData. hasTutorMetaData checks only whether it is present.
     */
    private var tutorMetaData: String? = null

    // ---- polls ----
    var isPollEnabled = false
    /**
     * The poll last set. It is kept while inactive, and a null poll replaces it without telling
     * observers.
     */
    private var pollData: CreatedPollData? = null
    private var pollActive = false
    private var pollAnswered = false
    /**
     * Set when the countdown finishes or is cancelled; submitPoll then refuses answers.
     */
    private var pollTimeOver = false
    private var pollOptions: MutableList<OptionData> = mutableListOf()
    /**
     * Every answer this user has sent. Its size is the poll count sent when ending for an entity.
     */
    private val pollSubmissions = mutableListOf<SubmitPollData>()
    private var leaderboard = arrayListOf<LeaderboardData>()
    private var countdownState: CountdownState? = null

    // ---- metadata, chat, participants ----
    @get:JvmName("metaDataValuesValue")
    var metaDataValues: HMSMetaDataValues? = null
    /** The media the tutor chose on the preview screen, before the room's own state arrives. */
    val hmsMetaDataValues = HMSMetaDataValues(cam = true, mic = true)
    /**
     * False until metadata arrives from the server or a join brings session values.
     * isMetadataPending answers the opposite.
     */
    private var metaDataAvailable = false
    /**
     * The metadata the join answer carried, as the server stores it.
     */
    private var metaDataState: MetaDataStateFromDB? = null
    private var blockedUsers: List<String> = emptyList()
    /**
     * Whether this user's id is in the blocked list.
     */
    private var blocked = false
    private var blockStateChanged = false
    /**
     * 1 after blockUsers and 0 after a pin, so the chat can tell which change came last.
     */
    private var blockAction = 0
    /**
     * Chat is on and private chat off until metadata says otherwise.
     */
    private var chatSettings = ChatSettings()
    private var pinnedChat: PinnedChatData? = null
    private val chatMessages = mutableListOf<MessageActionData.ChatMessage>()
    /**
     * At most one entry for each pair of user id and hmsUniqueID; see updateParticipant.
     */
    private val participants = mutableListOf<RoomParticipants>()
    private var participantCreated = false
    private var studentJoined = false
    private var sidePanel = false
    private var purchaseRequired = false
    private val settingsConfig = SettingsConfig()
    private var analyticsTracker: AnalyticsTracker? = null

    // ---- connection ----
    private val connection = ConnectionStatus()
    /**
     * Never null, though typed nullable. It is the same object that connectionState and the other
     * connection getters return.
     */
    val sessionStatus: ConnectionStatus? get() = connection

    /**
     * Named connectedFlag and assignConnected in Java. setConnected also copies the value into
     * connection.isConnected; a plain assignment does not.
     */
    @get:JvmName("connectedFlag")
    @set:JvmName("assignConnected")
    var isConnected = false

    /**
     * Read-only view of reconnecting, which the room's reconnect callbacks and rejoinSession set.
     */
    @get:JvmName("reconnectingFlag")
    val isReconnecting: Boolean get() = reconnecting
    private var reconnecting = false
    private var reconnectHandled = false
    private var internetLost = false
    private var networkLost = false
    private var networkLostZeroLag = false
    private var connectionLost = false

    // ---- what the room observes ----
    private val existingSessionData = MutableLiveData<ExistingSessionResponse>()
    private val existingSessionV3Data = MutableLiveData<ExistingSessionResponseV3>()
    /**
     * Answers to joins on the older endpoint. V3 answers go to joinSessionV3Response instead.
     */
    private val joinSessionResponse = MutableLiveData<JoinHMSSessionResponseModel?>()
    private val joinSessionV3Response = MutableLiveData<JoinHmsSessionResponseV3>()
    /**
     * The message text of the start answer, empty when the answer has none.
     */
    private val startSessionResponse = MutableLiveData<String>()
    private val endLiveClassResponse = MutableLiveData<EndLiveClassResponseModel>()
    /**
     * True once the session ends or this user leaves; the screen closes the room on it.
     */
    private val endLiveClassData = MutableLiveData<Boolean>()
    /**
     * Messages for the room to show. endLiveWithError sets one while ending the session.
     */
    private val errorMessage = MutableLiveData<String?>()
    /**
     * Failures of server calls that do not stop the room.
     */
    private val alertErrorMessage = MutableLiveData<String?>()
    /**
     * Failures of the join, start and end steps, coded 0, 1 or 2 by call.
     */
    private val errorResponses = MutableLiveData<SessionError>()
    /**
     * Starts at HR_NONE, so a new observer gets a state at once.
     */
    private val handRaiseStateData = MutableLiveData(HandRaiseState.HR_NONE)
    private val handRaiseStatus = MutableLiveData<HandRaiseState>()
    private val optionData = MutableLiveData<CreatedPollData>()
    private val metaDataValuesData = MutableLiveData<HMSMetaDataValues>()
    /**
     * Starts at 0. It counts the participants whose role is not 0.
     */
    private val studentCount = MutableLiveData(0)
    /**
     * Has no value until the first updateParticipant.
     */
    private val participantCount = MutableLiveData<Int>()
    /**
     * onFragmentClosed resets it to an empty string only when the closing name is the one shown.
     */
    private val visibleFragment = MutableLiveData<String>()
    private val controlBarHideEvent = MutableLiveData<Boolean>()
    private val selectedTab = MutableLiveData<Int>()
    private val courseDetailsEvent = MutableLiveData<CourseDetailsEvent?>()
    private val reloadEvent = MutableLiveData<Boolean>()
    private val sessionCourseDetails = MutableLiveData<SessionCourseResponse>()
    private val tutorCameraEnabled = MutableLiveData<Boolean?>()
    private val tutorMicEnabled = MutableLiveData<Boolean?>()
    private val keyboardVisibility = MutableLiveData<Boolean?>()
    /**
     * Seconds left, as updateRemainingTime passes them.
     */
    private val remainingTime = MutableLiveData<Long>()
    /**
     * Carries the session id when the timer runs out.
     */
    private val liveClassTimeOver = MutableLiveData<Int>()
    /**
     * The same LiveData as connection.fallbackAlert, so a value posted through either one is seen
     * by observers of both.
     */
    private val internetFlowNotWorking = connection.fallbackAlert
    private val sidePanelVisible = MutableLiveData(false)
    private val onStageLiveData = MutableLiveData(false)
    private val hmsErrors = MutableLiveData<HmsErrorModel>()
    private val roomJoined = MutableLiveData<RoomState>()
    /**
     * First comes the server's answer, which is null when the address came from publishStream;
     * second comes the address itself.
     */
    private val streamUrl = MutableLiveData<Pair<HmsStreamUrlResponse?, String?>?>()
    /**
     * Posted by onJoined for a tutor and by onRoomUpdated. It carries the room id and the stream
     * address.
     */
    private val roomUpdated = MutableLiveData<RoomState>()
    /**
     * Each change to a peer in the room, its type paired with the peer.
     */
    private val peerUpdates = MutableLiveData<Pair<PeerUpdateType, HmsPeer>>()
    private val sessionMessages = MutableLiveData<SessionMessage>()
    private val iceEvents = MutableLiveData<IceState>()
    private val reconnectState = MutableLiveData<Boolean>()
    private val reconnectedEvent = MutableLiveData<Boolean>()
    private val sessionStarts = MutableLiveData<Boolean>()
    /**
     * Connected, disconnected, ended or closed, as the room reports them.
     */
    private val sessionEvents = MutableLiveData<SessionEvent>()
    private val roomState = MutableLiveData<RoomState?>()
    /**
     * Null when the shared screen's track goes away.
     */
    private val screenTrackData = MutableLiveData<HMSVideoTrack?>()
    private val tutorTrackData = MutableLiveData<HMSVideoTrack?>()
    /**
     * Gets the same values as tutorTrackData, through a separate LiveData for the view that draws
     * the tutor's video.
     */
    private val tutorSinkData = MutableLiveData<HMSVideoTrack?>()
    /**
     * Written with postValue, so setWebRtcEnabled may be called off the main thread.
     */
    private val webRtcData = MutableLiveData<Boolean>()
    private val pollResults = MutableLiveData<PollResult>()
    /**
     * resetChatCount sets it to 0, addChatMessage counts it up, and fetchChatCount replaces it
     * with the server's count.
     */
    private val chatCount = MutableLiveData<Int>()

    /** Progress over the room while a step is on its way. */
    val progressVisibility = MutableLiveData<Boolean>()
    /**
     * Carries the opposite of the camera switch: true means the camera was turned off.
     */
    val cameraStateLiveData = MutableLiveData<Boolean?>()
    /**
     * True when anyone's hand is raised or accepted in the server's latest list.
     */
    val handRaiseLiveData = MutableLiveData<Boolean>()
    val metaDataLiveData = MutableLiveData<HMSMetaDataValues>()
    val muteLiveData = MutableLiveData<Boolean>()
    val metaDataValuesLiveData = MutableLiveData<HMSMetaDataValues>()
    /**
     * Set together with endLiveClassData when the tutor's end succeeds.
     */
    val endLiveData = MutableLiveData<Boolean>()

    // =============================================================================================
    // Server: the session
    // =============================================================================================

    /** Clears what a previous join left, before joining again. */
    fun resetSession() {
        // Only these progress flags are reset. Ids, the token, media, poll and hand-raise state
        // stay as they were.
        sessionStarted = false
        sessionAlreadyStarted = false
        sessionEnded = false
        joinFailed = false
        hmsJoined = false
        leftRoom = false
    }

    /** The session as it stands on the server, for a tutor coming back to it. */
    fun getExistingSession(sessionId: Int?, agoraType: Int?) {
        // A null id becomes -1, which loadSessionData, loadMetaData and checkActivePoll treat as
        // no session.
        sessionIdValue = sessionId ?: -1
        this.agoraType = agoraType ?: -1
        // Step 0, so a failure reaches the room as a join error. The title is taken only when
        // present, and a roomId inside data is stored through setRoomId.
        call(dataManager.fetchRoomSession(sessionIdValue), 0) { json ->
            val existing = gson.fromJson(json.get("data"), ExistingData::class.java)
            existing.title?.let { sessionTitle = it }
            json.getAsJsonObject("data")?.string("roomId")?.let { setRoomId(it) }
            existingSessionData.value = ExistingSessionResponse().apply { existingData = existing }
        }
    }

    /**
     * Looks the session up by entity type and id. It also makes later joins use the V3 endpoint.
     */
    fun getExistingSessionV3(entityType: String?, sessionId: Int, entityId: Int) {
        sessionIdValue = sessionId
        v3Session = true
        // Only the room id and the parsed data are taken from this answer; sessionTitle stays as
        // it was.
        call(dataManager.fetchRoomSessionV3(sessionId, entityType, entityId), 0) { json ->
            json.getAsJsonObject("data")?.string("roomId")?.let { setRoomId(it) }
            existingSessionV3Data.value = ExistingSessionResponseV3().apply { existingData = gson.fromJson(json.get("data"), ExistingDataV3::class.java) }
        }
    }

    /** Enters this user into the session; the answer is the session as it stands. */
    fun createSession(
        sessionId: Int, isTutor: Boolean, title: String?, entityId: Int, description: String?,
        name: String?, agoraType: Int, paramList: ParamList?
    ) {
        // The id, type and paramList are stored before the request, so they hold even if the call
        // fails.
        sessionIdValue = sessionId
        this.agoraType = agoraType
        this.paramList = paramList
        // A null title, description or name is sent as JSON null. paramList is added only when
        // given.
        val body = JsonObject().apply {
            addProperty("isTutor", isTutor)
            addProperty("title", title)
            addProperty("entityId", entityId)
            addProperty("description", description)
            addProperty("name", name)
            addProperty("agoraType", agoraType)
            paramList?.let { add("paramList", gson.toJsonTree(it)) }
        }
        // Step 0 again. On success the user counts as joined (studentJoined), and observers get
        // the same answer type that getExistingSession posts.
        call(dataManager.attendRoomSession(sessionId, body), 0) { json ->
            val existing = gson.fromJson(json.get("data"), ExistingData::class.java)
            existing.title?.let { sessionTitle = it }
            studentJoined = true
            json.getAsJsonObject("data")?.string("roomId")?.let { setRoomId(it) }
            existingSessionData.value = ExistingSessionResponse().apply { existingData = existing }
        }
    }

    /** Asks the server for the room's token and stream for this user. */
    fun joinHmsSession(paramList: ParamList?) {
        this.paramList = paramList
        // role is "student" unless setParticipantRole(0) or setRole changed it.
        val body = JsonObject().apply {
            addProperty("role", role)
            paramList?.let { add("paramList", gson.toJsonTree(it)) }
        }
        // The V3 endpoint is used when getExistingSessionV3 ran or new services are on. The two
        // answers nest the token differently.
        if (isV3Session()) {
            call(dataManager.joinRoomSessionV3(sessionIdValue, body), 0) { response ->
                hlsUrl = response.data.hms.hlsUrl
                hybridSession = response.data.hms.hybridSession
                roomFromToken(response.data.hms.token)
                metaDataState = response.data.metadata
                joinSessionV3Response.value = response
            }
        } else {
            call(dataManager.joinRoomSession(sessionIdValue, body), 0) { response ->
                hlsUrl = response.data.hlsUrl
                hybridSession = response.data.hybridSession
                // When the token's room_id claim can be read, it becomes the room id.
                roomFromToken(response.data.token)
                metaDataState = response.data.metadata
                // The older answer also publishes the stream address, both wrapped in the response
                // and on its own.
                streamUrl.value = Pair(HmsStreamUrlResponse(hlsUrl), hlsUrl)
                joinSessionResponse.value = response
            }
        }
    }

    /** The server's room token (a JWT) names the room in its claims (room_id). */
    private fun roomFromToken(token: String) {
        // The token is kept even when its claims cannot be read.
        this.token = token
        // A JWT is header.claims.signature. A token without a dot stops here, leaving the room id
        // unchanged.
        val claims = token.split('.').getOrNull(1) ?: return
        try {
            // The claims are base64url without padding, so URL_SAFE and NO_PADDING are needed; the
            // default alphabet has no - or _.
            val json = String(android.util.Base64.decode(claims, android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP))
            // Bad base64 or bad JSON throws a RuntimeException, which is caught below and only
            // logged, so a broken token never stops the join.
            gson.fromJson(json, JsonObject::class.java)?.string("room_id")?.let { setRoomId(it) }
        } catch (e: RuntimeException) {
            Logger.d(TAG, "roomFromToken: ${e.message}")
        }
    }

    /** The tutor starts the session; "success" in the answer means it is live. */
    fun startSessionWithMode(sessionId: Int?, limit: Int, agoraType: Int?) {
        // The mode follows isStreamingMode: "stream" unless the session is hybrid or zero lag,
        // else "room".
        val body = JsonObject().apply {
            addProperty("mode", if (isStreamingMode()) "stream" else "room")
            addProperty("limit", limit)
            addProperty("agoraType", agoraType)
        }
        // A null id falls back to the session's own id.
        start(sessionId ?: sessionIdValue, body)
    }

    fun startSessionForEntity(request: SessionRequest) {
        // The request's fields become the body under the names Gson gives them.
        start(sessionIdValue, gson.toJsonTree(request).asJsonObject)
    }

    private fun start(sessionId: Int, body: JsonObject) {
        // Step 1, so a failure reaches the room as a start error.
        call(dataManager.startRoomSession(sessionId, body), 1) { response ->
            val message = response.message.orEmpty()
            // A case-sensitive substring check: any message that contains "success" counts. The
            // message is posted either way, so observers also see a start that did not succeed.
            if (message.contains("success")) {
                // Records whether setSessionStarted had already marked the session started before
                // the server confirmed it.
                sessionAlreadyStarted = sessionStarted
                sessionLive = true
                classStarted = true
            }
            startSessionResponse.value = message
        }
    }

    /** The tutor ends the session for everyone. */
    fun endLiveClass(sessionId: Int?, reason: String?, pollCount: Int?) {
        // agoraType is the last value set. A null reason or pollCount is sent as JSON null.
        val body = JsonObject().apply {
            addProperty("agoraType", agoraType)
            addProperty("reason", reason)
            addProperty("pollCount", pollCount)
        }
        // Step 2. Local state changes only on success, so after a failed end the session still
        // counts as live.
        call(dataManager.endRoomSession(sessionId ?: sessionIdValue, body), 2) { json ->
            sessionEnded = true
            sessionLive = false
            // Everyone still in the room is sent out of it: the class is over.
            if (hmsJoined) AppServices.getInstance().endRoom()
            // The whole answer is parsed into the response model, not just its data.
            endLiveClassResponse.value = gson.fromJson(json, EndLiveClassResponseModel::class.java)
            // Three observers are told: the parsed answer, endLiveClassData and endLiveData.
            endLiveClassData.value = true
            endLiveData.value = true
        }
    }

    fun endLiveClassForEntity(event: LiveEntityEvent) {
        // The poll count is the number of answers this user submitted, and no reason is sent.
        endLiveClass(sessionIdValue, null, pollSubmissions.size)
        Logger.d(TAG, "endLiveClassForEntity: ${gson.toJson(event)}")
    }

    /** The end dialog's way of ending: [index] is the option chosen, [count] the polls held. */
    fun endSession(index: Int, reason: String?, count: Int) {
        // index only goes to the log. A student's leave carries no reason or count.
        Logger.d(TAG, "endSession: option $index")
        // A student only leaves; the class goes on for the others.
        if (isStudent()) sendLeaveEvent(LiveEntityEvent(null, sessionIdValue)) else endLiveClass(sessionIdValue, reason, count)
    }

    fun isEntityLiveSession() = isEntitySession()

    /**
     * Ends the session for everyone, not just for this user.
     */
    fun postLiveEntityEvent(event: LiveEntityEvent) = endLiveClassForEntity(event)

    /** A student leaves; the session goes on for the others. */
    fun sendLeaveEvent(event: LiveEntityEvent) {
        // Marked as left before the server answers, so canSendMessage turns false at once.
        leftRoom = true
        // Leaves the live room only when joined, but hmsJoined is cleared either way.
        if (hmsJoined) AppServices.getInstance().leaveRoom()
        hmsJoined = false
        // Step 2. endLiveClassData fires only when the server confirms the leave.
        call(dataManager.leaveRoomSession(sessionIdValue, gson.toJsonTree(event).asJsonObject), 2) {
            endLiveClassData.value = true
        }
    }

    /** The session's title and course, read when the room opens. */
    fun loadSessionData() {
        // -1 means there is no session id yet, so nothing is fetched.
        if (sessionIdValue == -1) return
        // Step -1, so a failure only raises an alert. The two requests run side by side and may
        // answer in either order.
        call(dataManager.fetchRoomSession(sessionIdValue), -1) { json ->
            val data = json.getAsJsonObject("data")
            data.string("title")?.let { sessionTitle = it }
            data.string("description")?.let { sessionDescription = it }
            // A missing ownerId never equals the user id, so the user is then not the owner.
            meetingOwner = data.int("ownerId") == dataManager.getUserId()
            data.string("shareLink")?.let { shareLink = it }
            // Compared without regard to case. A missing status gives false, so sessionLive drops
            // to false.
            sessionLive = data.string("status").equals("live", ignoreCase = true)
        }
        call(dataManager.fetchRoomCourse(sessionIdValue), -1) { json ->
            val course = json.getAsJsonObject("data")?.get("course")
            // An absent or JSON null course leaves the earlier course in place and posts nothing.
            if (course != null && !course.isJsonNull) {
                liveCourse = gson.fromJson(course, LiveCourse::class.java)
                sessionCourseDetails.value = SessionCourseResponse(SessionCourseResponse.Data(liveCourse))
            }
        }
    }

    /** Loads the session named by id again. */
    fun loadSession(sessionId: Int?, agoraType: Int?) {
        // The id and type default as in getExistingSession; session data and metadata then load
        // side by side.
        sessionIdValue = sessionId ?: -1
        this.agoraType = agoraType ?: -1
        loadSessionData()
        loadMetaData()
    }

    /**
     * Reloads with the current id and type.
     */
    fun reloadSession() = loadSession(sessionIdValue, agoraType)

    /** The room's shared state: hand raise, mic, camera, chat and blocked users. */
    fun loadMetaData() {
        if (sessionIdValue == -1) return
        // The metadata is applied in one go; see applyMetaData.
        call(dataManager.fetchRoomMetaData(sessionIdValue), -1) { json ->
            applyMetaData(json.get("data"))
        }
    }

    private fun applyMetaData(data: JsonElement?) {
        // Without data, state is left alone and the metadata stays pending.
        if (data == null || data.isJsonNull) return
        // The typed values are parsed first, then the same data is read key by key.
        val values = gson.fromJson(data, HMSMetaDataValues::class.java)
        val o = data.asJsonObject
        // Each key changes state only when it is present and not null. hr sets both hand-raise
        // switches, so a false value locks hand raises.
        o.bool("hr")?.let { handRaiseEnabled = it; allowHandraise = it }
        o.bool("chat")?.let { chatSettings.chat = it }
        o.bool("pc")?.let { chatSettings.pc = it }
        o.bool("mic")?.let { sessionMediaState.mic = it }
        o.bool("cam")?.let { sessionMediaState.cam = it }
        // The blocked array replaces the blocked list and works out again whether this user is
        // blocked.
        o.getAsJsonArray("blocked")?.let { list -> blockUsers(list.map { it.asString }) }
        // The typed values are stored and posted last, after the flags, so observers reading the
        // flags see them already updated.
        metaDataAvailable = true
        metaDataValues = values
        metaDataValuesData.value = values
    }

    /** The tutor's change to the room's shared state, stored so late joiners get it. */
    fun updateRoomMetaData(changes: JsonObject) {
        // The data in the answer is applied just as a load would apply it.
        call(dataManager.updateRoomMetaData(sessionIdValue, changes), -1) { json -> applyMetaData(json.get("data")) }
    }

    /**
     * Refreshes only the room id from the session.
     */
    fun fetchRoomId() {
        call(dataManager.fetchRoomSession(sessionIdValue), -1) { json ->
            json.getAsJsonObject("data")?.string("roomId")?.let { setRoomId(it) }
        }
    }

    /** Whether the session is being recorded. */
    fun checkRecording() {
        // A missing flag counts as not recording.
        call(dataManager.fetchRoomRecording(sessionIdValue), -1) { json ->
            recordingOn = json.getAsJsonObject("data")?.bool("recording") == true
            recordingStatus = if (recordingOn) "1" else "0"
        }
    }

    fun setRecording(on: Boolean) {
        // The local flags follow only after the server accepts the change.
        val body = JsonObject().apply { addProperty("recording", on) }
        call(dataManager.updateRoomRecording(sessionIdValue, body), -1) {
            recordingOn = on
            recordingStatus = if (on) "1" else "0"
        }
    }

    fun resetChatCount() {
        // The badge drops to zero at once, even without a session id; the server reset is skipped
        // in that case.
        chatCount.value = 0
        if (sessionIdValue == -1) return
        // A failure only raises an alert, and the local count stays at zero.
        call(dataManager.resetRoomChatCount(sessionIdValue), -1) { }
    }

    fun fetchChatCount() {
        // A missing count shows as 0.
        call(dataManager.fetchRoomChatCount(sessionIdValue), -1) { json ->
            chatCount.value = json.getAsJsonObject("data")?.int("count") ?: 0
        }
    }

    fun getChatCount(): LiveData<Int> = chatCount

    /** The stream is ready at [url]; the session on the server learns where it is. */
    fun publishStream(index: String, url: String) {
        // index only goes to the log.
        Logger.d(TAG, "publishStream: option $index")
        hlsUrl = url
        isStreamLive = true
        isPublishing = true
        // The address is written to the room metadata and then posted with a null server answer in
        // the first slot.
        updateRoomMetaData(JsonObject().apply { addProperty("hlsUrl", url) })
        streamUrl.value = Pair(null, url)
    }

    fun logCleanupEvent(context: Context, event: String, bundle: Bundle) {
        // Bundle values are copied key by key and null values are dropped. session_id is set
        // afterwards, so it replaces a bundle key of the same name.
        val params = HashMap<String, Any>()
        bundle.keySet().forEach { key -> bundle.get(key)?.let { params[key] = it } }
        params["session_id"] = sessionIdValue
        analytics.Analytics.logEvent(event, params, context)
    }

    // =============================================================================================
    // Server: polls
    // =============================================================================================

    /** The tutor's poll: created on the server when new, then shown to everyone. */
    fun setPollData(poll: CreatedPollData?, isActive: Boolean) {
        // Both fields are set before the null check, so a null poll still replaces the last one
        // and sets the active flag.
        pollData = poll
        pollActive = isActive
        if (poll == null) return
        // Only a non-null poll reaches observers.
        optionData.value = poll
    }

    fun updatePoll(poll: CreatedPollData?, isActive: Boolean) = setPollData(poll, isActive)

    /** The poll still open in the session, for a user who joins while it runs. */
    fun checkActivePoll() {
        if (sessionIdValue == -1) return
        // No data means no poll is open: the active flag clears and the stored poll stays.
        call(dataManager.fetchActiveRoomPoll(sessionIdValue), -1) { json ->
            val data = json.get("data")
            if (data == null || data.isJsonNull) {
                pollActive = false
                return@call
            }
            // The answered flag is read from the raw data before it is parsed as a poll.
            pollAnswered = data.asJsonObject.bool("answered") == true
            setPollData(gson.fromJson(data, CreatedPollData::class.java), true)
        }
    }

    /** A student's answer to the open poll; the answer brings the results so far. */
    fun submitPoll(submit: SubmitPollData, pollId: String?) {
        // Once the countdown is over, answers are refused here without a request, and the
        // time-over message is shown.
        if (pollTimeOver) {
            emitErrorMessage(getStringSafe(co.valmera.app.R.string.time_over_poll))
            return
        }
        // The explicit pollId is used first, then the submission's own, then an empty string.
        call(dataManager.submitRoomPoll(sessionIdValue, pollId ?: submit.pollId.orEmpty(), gson.toJsonTree(submit).asJsonObject), -1) { json ->
            pollAnswered = true
            // The answer is recorded here and in DataManager only after the server accepts it.
            pollSubmissions.add(submit)
            dataManager.setStudentPollResults(submit)
            pollResults.value = gson.fromJson(json.get("data"), PollResult::class.java)
        }
    }

    fun getPollResults(): LiveData<PollResult> = pollResults

    /** The session's poll leaderboard; the tutor's copy is sent to the room. */
    fun fetchLeaderboard() {
        // A TypeToken keeps the list's element type, which parsing by class alone would lose to
        // erasure.
        call(dataManager.fetchRoomPollLeaderboard(sessionIdValue), -1) { json ->
            val type = object : TypeToken<ArrayList<LeaderboardData>>() {}.type
            val list: ArrayList<LeaderboardData> = gson.fromJson(json.get("data"), type)
            setLeaderboardList(list)
            // Only the tutor sends the list to the room; students just keep it.
            if (isTutor()) broadcast(MessageActionModel(MessageAction.UPDATE_LEADERBOARD, MessageActionData.LeaderBoardPublished(list)))
        }
    }

    private fun broadcast(model: MessageActionModel) {
        // Nothing is sent while not joined. The message type is "NewMessage", the same as for
        // chat.
        if (hmsJoined) AppServices.getInstance().sendBroadcastMessage(model.toJson(), "NewMessage")
    }

    fun setLeaderboardList(list: ArrayList<LeaderboardData>) {
        // Keeps the list it was given, not a copy, so later changes to that list show here.
        leaderboard = list
    }

    fun getLeaderboardList(): ArrayList<LeaderboardData> = leaderboard

    fun pollSubmissions(): MutableList<SubmitPollData> = pollSubmissions

    fun setPollOptions(options: MutableList<OptionData>) {
        pollOptions = options
    }

    fun getOptionData(): LiveData<CreatedPollData> = optionData
    /**
     * "1" or "0" as text, from pollActive.
     */
    fun getPollStatus() = if (pollActive) "1" else "0"
    fun isPollActive() = pollActive
    fun isPollAnswered() = pollAnswered
    fun isPollTimeOver() = pollTimeOver
    /**
     * The same flag that isPollActive reads.
     */
    fun hasPollStarted() = pollActive

    fun setCountdownState(state: CountdownState) {
        countdownState = state
        // Only Finished ends the time. Any other state, a new countdown included, opens answering
        // again.
        pollTimeOver = state is CountdownState.Finished
    }

    fun cancelCountdown() {
        // Cancelling closes the poll and its time together.
        pollActive = false
        pollTimeOver = true
    }

    /** Seconds as the poll's countdown shows them, [step] seconds per count. */
    fun formatCountdown(count: Int, step: Int): String {
        // A count of 7 with a step of 10 gives 70 seconds, shown as 1:10; a count of 5 gives 50.
        // The seconds are padded to two digits, so 65 shows as 1:05.
        val seconds = count * step
        return if (seconds >= 60) "%d:%02d".format(seconds / 60, seconds % 60) else "$seconds"
    }

    // =============================================================================================
    // Server: hand raises
    // =============================================================================================

    /** A student raises or lowers a hand; the server keeps it so the tutor sees it. */
    fun notifyHandRaise(isHandRaised: Boolean, state: HandRaiseState) {
        // The state is set and posted locally before the server hears of it; isHandRaised only
        // goes to the log.
        handRaiseState = state
        handRaiseStateData.value = state
        sendHandRaiseState(state, dataManager.getUserId().toString())
        Logger.d(TAG, "notifyHandRaise: raised before $isHandRaised, now $state")
    }

    /** A withdrawal or the tutor's answer to a hand raise. */
    fun sendHandRaise(state: HandRaiseState) {
        // The same path as notifyHandRaise, without the log line.
        handRaiseState = state
        handRaiseStateData.value = state
        sendHandRaiseState(state, dataManager.getUserId().toString())
    }

    private fun sendHandRaiseState(state: HandRaiseState, userId: String) {
        // Only a request (HR_REQ) is refused when both switches are off. Withdrawals and answers
        // still go out.
        if (!handRaiseEnabled && !allowHandraise && state == HandRaiseState.HR_REQ) {
            emitErrorMessage(getStringSafe(co.valmera.app.R.string.tutor_has_disabled_the_handraise))
            return
        }
        // The state is sent by its enum name, and userId as text.
        val body = JsonObject().apply {
            addProperty("state", state.name)
            addProperty("userId", userId)
        }
        // Set before the request; only the success callback clears it.
        handRaiseProcessing = true
        // The student's peer carries the stage too, so the tutor in the room sees it at once.
        if (!isTutor() && hmsJoined) AppServices.getInstance().changeMetadata(gson.toJson(HmsStudentMetaData(state.name)))
        // The answer carries the full hand-raise list, which replaces raisedHands.
        call(dataManager.sendRoomHandRaise(sessionIdValue, body), -1) { json ->
            handRaiseProcessing = false
            readHandRaises(json.get("data"))
        }
    }

    /** The hand raises the server holds for the session, for the tutor. */
    fun fetchHandRaises() {
        // The list replaces raisedHands, just as after sending a change.
        call(dataManager.fetchRoomHandRaises(sessionIdValue), -1) { json -> readHandRaises(json.get("data")) }
    }

    private fun readHandRaises(data: JsonElement?) {
        // Anything other than an array leaves the set and the LiveData unchanged.
        if (data == null || !data.isJsonArray) return
        // Cleared first, so users missing from the new list drop out.
        raisedHands.clear()
        data.asJsonArray.forEach { e ->
            val o = e.asJsonObject
            // Requested and accepted both count as raised; any other state, a withdrawal for
            // example, does not.
            if (o.string("state") == HandRaiseState.HR_REQ.name || o.string("state") == HandRaiseState.HR_ACC.name) {
                o.string("userId")?.let { raisedHands.add(it) }
            }
        }
        // Posted even when the answer is unchanged.
        handRaiseLiveData.value = raisedHands.isNotEmpty()
    }

    /** The withdraw dialog's names: the request was accepted (the student is on stage). */
    val isAccepted: Boolean get() = handRaiseState == HandRaiseState.HR_ACC
    /**
     * Read from onStage, not from the hand-raise state.
     */
    val isAcceptedMode: Boolean get() = onStage
    var isCiEnabled = false
    /**
     * Another name for isHandRaiseActive. Its Java setter is assignHandRaiseActiveValue, which
     * does not clash with the function setHandRaiseActive.
     */
    var handRaiseActive: Boolean
        get() = isHandRaiseActive
        @JvmName("assignHandRaiseActiveValue") set(value) { isHandRaiseActive = value }

    fun updateHandRaiseState(state: HandRaiseState) = sendHandRaise(state)

    /**
     * accepted only goes to notifyHandRaise's log.
     */
    fun notifyHandRaiseWithdrawn(accepted: Boolean, state: HandRaiseState) = notifyHandRaise(accepted, state)

    fun getRaisedHands(): Set<String> = raisedHands
    fun getHandRaiseState(): LiveData<HandRaiseState> = handRaiseStateData
    fun getHandRaiseStatus(): LiveData<HandRaiseState> = handRaiseStatus

    /**
     * Uses setValue, so it must be called on the main thread.
     */
    fun setHandRaiseState(state: HandRaiseState) {
        handRaiseState = state
        handRaiseStateData.value = state
    }

    /**
     * Uses postValue, so any thread may call it. The field changes at once, and observers hear
     * later.
     */
    fun setHandRaiseStateValue(state: HandRaiseState) {
        handRaiseState = state
        handRaiseStateData.postValue(state)
    }

    fun setHandRaiseRequestState(state: HandRaiseState) = setHandRaiseStateValue(state)
    fun setHandRaiseActive(active: Boolean) { isHandRaiseActive = active }
    fun isHandRaiseActive() = isHandRaiseActive
    fun setHandRaised(raised: Boolean) { handRaised = raised }
    fun isHandRaised() = handRaised
    /**
     * True for any id in the server's list, and for this user also when handRaised is set locally.
     */
    fun isHandRaised(userId: String) = raisedHands.contains(userId) || (userId == dataManager.getUserId().toString() && handRaised)
    fun isHandRaisedWithTutor() = handRaiseState == HandRaiseState.HR_ACC
    /** A tutor's switch is stored in the room's metadata, so students who join later find it. */
    fun setHandRaiseEnabled(enabled: Boolean) {
        // Only a real change made by a tutor with a session id is written to metadata. A student's
        // call changes only the local flag.
        val changed = handRaiseEnabled != enabled
        handRaiseEnabled = enabled
        if (changed && isTutor() && sessionIdValue != -1) updateRoomMetaData(JsonObject().apply { addProperty("hr", enabled) })
    }
    fun isHandRaiseEnabled() = handRaiseEnabled
    fun setAllowHandraise(allowed: Boolean) { allowHandraise = allowed }
    fun isHandRaiseAllowed() = allowHandraise
    /**
     * Hand raises are never offered in a hybrid session.
     */
    fun isHandRaisingFeatureAvailable() = allowHandraise && !hybridSession
    fun setHandRaiseVisible(visible: Boolean) { handRaiseVisible = visible }
    fun setHandRaiseIconVisible(visible: Boolean) { handRaiseIconVisible = visible }
    fun setHandRaiseFlag(flag: Boolean) { handRaiseFlag = flag }
    fun setHandRaiseProcessing(processing: Boolean) { handRaiseProcessing = processing }
    fun setHandRaiseRequested(requested: Boolean) { handRaiseRequested = requested }
    fun showCancelHandRaiseDialog(show: Boolean) { cancelHandRaiseDialog = show }
    fun setOnStage(stage: Boolean) { onStage = stage }
    /**
     * Handed out as MutableLiveData, so callers can post to it.
     */
    fun getOnStageLiveData(): MutableLiveData<Boolean> = onStageLiveData
    fun hasTutorMetaData() = tutorMetaData != null
    fun setTutorMetaData(metaData: String?) { tutorMetaData = metaData }

    // =============================================================================================
    // The room on the live video service
    // =============================================================================================

    /** The room is about to be joined from [context]: what the room reports comes to this model. */
    fun attachActivity(context: Context) {
        // Only the context's class name goes to the log; the context is not kept.
        Logger.d(TAG, "attachActivity: ${context.javaClass.simpleName}")
        // The listener registered here is the same object connectWithConfig registers.
        // onSessionClosed and onCleared remove it.
        AppServices.getInstance().addRoomListener(roomListener)
    }

    /** Joins the room with the token the server gave. */
    fun joinHmsSession(config: RTCConfig) {
        connectWithConfig(config)
    }

    /** Joins (or joins again) the room the configuration names; the room reports to [roomListener]. */
    fun connectWithConfig(config: RTCConfig) {
        val services = AppServices.getInstance()
        services.addRoomListener(roomListener)
        // A blank room id, or the text "null", is ignored and the known id is kept. The field is
        // set directly, not through setRoomId.
        config.roomId?.takeIf { it.isNotEmpty() && it != "null" }?.let { roomId = it }
        // A config without an auth token is rebuilt with the stored room id and the token from the
        // join answer, keeping the config's user id and metadata.
        val joinConfig = if (config.authToken.isNullOrEmpty()) RTCConfig(config.userId, roomId, token, config.metaData) else config
        // The display name comes from stored user data.
        services.join(joinConfig, dataManager.getDisplayName())
    }

    /** What the room reports, turned into the state and events the activity observes. */
    private val roomListener = object : AppServices.RoomListener {
        // These callbacks write LiveData with setValue, which LiveData allows only on the main
        // thread.
        override fun onJoined(state: RoomState) {
            // A successful join also ends any reconnect or rejoin in progress.
            hmsJoined = true
            reconnecting = false
            isRejoining = false
            state.roomId?.let { roomId = it }
            roomState.value = state
            roomJoined.value = state
            sessionEvents.value = SessionEvent.ConnectedEvent
            // The tutor's room streams from the start: the room learns where, and the session starts.
            if (isTutor()) roomUpdated.value = RoomState(true, state.roomId, hlsUrl.orEmpty())
        }

        override fun onPeerUpdate(type: PeerUpdateType, peer: HmsPeer) {
            peerUpdates.value = type to peer
        }

        override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HmsPeer) {
            // Only remote tracks count; the user's own are ignored.
            if (peer.isLocal()) return
            when {
                // A video track that is added or unmuted is shown. A screen track goes to its own
                // slot.
                track is HMSVideoTrack && (type == HMSTrackUpdate.TRACK_ADDED || type == HMSTrackUpdate.TRACK_UNMUTED) ->
                    onTrackAdded(track, track.source == HMSTrackSource.SCREEN)
                track is HMSVideoTrack && type == HMSTrackUpdate.TRACK_REMOVED -> onTrackRemoved(track.source == HMSTrackSource.SCREEN)
                // A muted video track marks the tutor's camera as off.
                track is HMSVideoTrack && type == HMSTrackUpdate.TRACK_MUTED -> {
                    tutorMediaState.cam = false
                    tutorCameraEnabled.value = false
                }
                // Any audio update keeps the track. The mic counts as on unless the update is a
                // mute or a removal.
                track is HMSAudioTrack -> {
                    audioTrack = track
                    tutorMediaState.mic = type != HMSTrackUpdate.TRACK_MUTED && type != HMSTrackUpdate.TRACK_REMOVED
                    tutorMicEnabled.value = tutorMediaState.mic
                }
            }
            // Runs after the when above, so an unmuted camera track is both shown and turns the
            // tutor's camera back on.
            if (track is HMSVideoTrack && type == HMSTrackUpdate.TRACK_UNMUTED && track.source != HMSTrackSource.SCREEN) {
                tutorMediaState.cam = true
                tutorCameraEnabled.value = true
            }
        }

        override fun onMessage(message: String, type: String, sender: HmsPeer?) {
            // A message that does not parse as a MessageActionModel is dropped.
            MessageActionModel.fromJson(message)?.let { onMessageReceived(it) }
        }

        override fun onError(error: HmsErrorModel) = onHmsError(error)

        override fun onRemovedFromRoom(roomEnded: Boolean) {
            // Removal ends the join. roomEnded also marks the session ended; otherwise the room
            // closed only for this user.
            hmsJoined = false
            leftRoom = true
            if (roomEnded) sessionEnded = true
            sessionEvents.value = if (roomEnded) SessionEvent.EndedEvent else SessionEvent.ClosedEvent
        }

        override fun onReconnecting() {
            reconnecting = true
            reconnectState.value = true
            sessionEvents.value = SessionEvent.DisconnectedEvent
        }

        override fun onReconnected() = this@LiveSessionViewModel.onReconnected()
    }

    /** Sends a message to the others in the room. */
    fun sendMessage(messageData: String, sendMsgType: String) {
        // Unlike the private broadcast, this does not check hmsJoined first.
        AppServices.getInstance().sendBroadcastMessage(messageData, sendMsgType)
    }

    fun sendRoomMessage(message: String?) {
        // A null message sends nothing.
        message?.let { AppServices.getInstance().sendBroadcastMessage(it, "NewMessage") }
    }

    /** A message the room received, for the activity to act on. */
    fun onMessageReceived(model: MessageActionModel) {
        sessionMessages.value = SessionMessage(model)
    }

    /**
     * True only while joined and not marked as left.
     */
    fun canSendMessage() = hmsJoined && !leftRoom

    /** Joins the room again with the token of the last join. */
    fun rejoinSession() {
        // The flags and reconnectState are set first; the join is tried only when a token is
        // stored.
        isRejoining = true
        reconnecting = true
        reconnectState.value = true
        // Uses the stored room id and token, this user's id and no metadata.
        if (!token.isNullOrEmpty()) connectWithConfig(RTCConfig(dataManager.getUserId().toString(), roomId, token, null))
    }

    fun onReconnected() {
        reconnecting = false
        isRejoining = false
        reconnectedEvent.value = true
    }

    /** The user closes the room: out of it on the live video service too. */
    fun onSessionClosed() {
        // Unlike sendLeaveEvent, nothing goes to the server here.
        leftRoom = true
        hmsJoined = false
        AppServices.getInstance().removeRoomListener(roomListener)
        AppServices.getInstance().leaveRoom()
    }

    fun onHmsError(error: HmsErrorModel) {
        hmsErrors.value = error
    }

    fun hasLeftRoom() = leftRoom
    /**
     * A rejoin is needed when the user never joined or has left.
     */
    fun isRejoinRequired() = !hmsJoined || leftRoom
    fun isJoined() = hmsJoined
    fun isJoinedAsTutor() = hmsJoined && role == "tutor"
    fun setHmsJoined(joined: Boolean) { hmsJoined = joined }
    fun setHmsJoinStatus(status: String) { hmsJoinStatus = status }
    fun setRetryingHmsConnection(retrying: Boolean) { retryingHmsConnection = retrying }
    /**
     * isHmsEnabled and isHmsSession answer true for every session.
     */
    fun isHmsEnabled() = true
    fun isHmsSession() = true
    fun isHmsSessionActive() = hmsJoined && sessionLive
    fun isHost() = isTutor()
    /**
     * A tutor hosting a hybrid or zero-lag session.
     */
    fun isHostSession() = isTutor() && !isStreamingMode()
    /** The room the session streams in, known once the session is live; until then the room only joins. */
    fun getRoomId(): String? = roomId.takeIf { sessionLive }

    /**
     * Also hands the id to DataManager to store.
     */
    fun setRoomId(id: String) {
        roomId = id
        dataManager.setRoomId(id)
    }

    fun hmsErrors(): LiveData<HmsErrorModel> = hmsErrors
    fun roomJoined(): LiveData<RoomState> = roomJoined
    fun streamUrl(): LiveData<Pair<HmsStreamUrlResponse?, String?>?> = streamUrl
    fun roomUpdated(): LiveData<RoomState> = roomUpdated
    fun peerUpdates(): LiveData<Pair<PeerUpdateType, HmsPeer>> = peerUpdates
    fun sessionMessages(): LiveData<SessionMessage> = sessionMessages
    fun iceEvents(): LiveData<IceState> = iceEvents
    fun reconnectState(): LiveData<Boolean> = reconnectState
    fun reconnectedEvent(): LiveData<Boolean> = reconnectedEvent
    fun sessionStarts(): LiveData<Boolean> = sessionStarts
    fun sessionEvents(): LiveData<SessionEvent> = sessionEvents
    fun roomStateLiveData(): LiveData<RoomState?> = roomState

    /** The room's stream address became known. */
    fun onRoomUpdated(hlsUrlFromHms: String?) {
        // Uses the room id field directly, not getRoomId, so the id is sent even before the
        // session is live.
        roomUpdated.value = RoomState(true, roomId, hlsUrlFromHms)
    }

    // ---- tracks ----
    fun regularTrack(): HMSVideoTrack? = tutorTrack
    fun screenTrack(): HMSVideoTrack? = screenTrack
    fun getTutorTrack(): HMSVideoTrack? = tutorTrack

    fun setTutorTrack(track: HMSVideoTrack?) {
        // Keeps tutorTrack and tutorVideoSource pointing at the same track.
        tutorTrack = track
        tutorVideoSource = track
    }

    fun setScreenTrack(track: HMSVideoTrack?) {
        screenTrack = track
        // Sharing counts as on while a screen track is held.
        screenSharing = track != null
    }

    /** A track the room received: the tutor's camera, or the screen the tutor shares. */
    fun onTrackAdded(track: HMSVideoTrack, isScreen: Boolean) {
        // A camera track goes to both tutor LiveData; a screen track goes only to its own.
        if (isScreen) screenTrackData.value = track else {
            tutorTrackData.value = track
            tutorSinkData.value = track
        }
    }

    fun onTrackRemoved(isScreen: Boolean) {
        // Removal posts null to the same slots, which views read as no video.
        if (isScreen) screenTrackData.value = null else {
            tutorTrackData.value = null
            tutorSinkData.value = null
        }
    }

    fun screenTrackLiveData(): MutableLiveData<HMSVideoTrack?> = screenTrackData
    fun tutorTrackLiveData(): MutableLiveData<HMSVideoTrack?> = tutorTrackData
    fun tutorSinkLiveData(): LiveData<HMSVideoTrack?> = tutorSinkData
    fun webRtcLiveData(): MutableLiveData<Boolean> = webRtcData
    /**
     * The shared screen is preferred over the camera. Each call makes a new holder, and it is null
     * when neither track is held.
     */
    fun rendererSink(): VideoSinkHolder? = (screenTrack ?: tutorTrack)?.let { VideoSinkHolder(it) }
    fun localSink(): VideoSinkHolder? = localSink
    fun remoteSink(): VideoSinkHolder? = remoteSink
    fun setLocalSink(sink: VideoSinkHolder?) { localSink = sink }
    fun setRemoteSink(sink: VideoSinkHolder?) { remoteSink = sink }
    fun setRendering(on: Boolean) { rendering = on }

    // =============================================================================================
    // Plain state the room reads
    // =============================================================================================

    // ---- who and what ----
    fun isTutor() = if (participantRole >= 0) participantRole == 0 else dataManager.getUserType() == AppConstants.UserType2.TUTOR.value
    /**
     * isTutor uses the role once one is set, with 0 meaning tutor, and otherwise the stored user
     * type. A student is anyone who is not a tutor.
     */
    fun isStudent() = !isTutor()
    fun setRole(role: String) { this.role = role }
    /**
     * "-1" as text until a role is set.
     */
    fun getRoleType(): String = participantRole.toString()
    /** 0 for the tutor, 1 for a student. */
    fun setParticipantRole(role: Int) {
        participantRole = role
        // Only 0 changes the text role, to tutor; a later 1 leaves it unchanged.
        if (role == 0) this.role = "tutor"
    }
    fun currentUser() = CurrentUser(dataManager.getUserId(), isTutor())
    /**
     * The display name stored by the last blockUsers call, or null before one.
     */
    fun userName(): String? = blockedUserName
    private var blockedUserName: String? = null
    /**
     * Text that is not a number is ignored.
     */
    fun setSessionId(id: String) { id.toIntOrNull()?.let { sessionIdValue = it } }
    /**
     * Null while no id is known.
     */
    fun getSessionId(): String? = if (sessionIdValue == -1) null else sessionIdValue.toString()
    fun updateSessionId(id: Int) {
        sessionIdValue = id
        defaultSessionId = id
    }
    fun getDefaultSessionId() = defaultSessionId
    fun setEntityKey(key: String?) { entityKey = key }
    fun getEntityKey(): String = entityKey.orEmpty()
    fun setEntityKind(kind: Int) { entityKind = kind }
    fun getEntityType() = entityKind
    fun setEntityName(name: String?) { entityName = name }
    fun isEntitySession() = entityKind == AppConstants.EntityType.MULTIPLE_COURSE.value
    fun setExistingSession(existing: String?) { existingSession = existing }
    fun setAgoraFlag(flag: Boolean) { agoraFlag = flag }
    fun setAgoraType(type: Int?) { agoraType = type ?: -1 }
    fun setPcSession(pc: Boolean) { pcSession = pc }
    fun setPeerPcSession(pc: Boolean) { peerPcSession = pc }
    fun setSessionType(type: String?) { sessionTypeName = type }
    fun setSessionType(type: Int) { sessionType = type }
    fun setTitle(title: String?) { title?.let { sessionTitle = it } }
    fun getSessionTitle() = sessionTitle
    fun getSessionDescription() = sessionDescription
    /**
     * 2 with double student count, otherwise 1.
     */
    fun getSessionLimit() = if (doubleStudentCount) 2 else 1
    /**
     * True once a course is known.
     */
    fun getSessionMode() = liveCourse != null
    /**
     * Ranked: ended 4, paused 3, started 2, joined 1, otherwise 0. A paused session that has ended
     * reads 4.
     */
    fun getSessionState() = when {
        sessionEnded -> 4
        sessionPaused -> 3
        sessionStarted -> 2
        hmsJoined -> 1
        else -> 0
    }
    /**
     * Every tutor counts as owner.
     */
    fun isMeetingOwner() = meetingOwner || isTutor()
    fun isV3Enabled() = newServicesEnabled
    fun isV3Session() = v3Session || newServicesEnabled
    fun getMmServiceStatus() = entityKind == AppConstants.EntityType.MULTIPLE_COURSE.value
    fun getShareLink() = shareLink
    fun getDeviceType() = deviceType
    fun setCourse(course: LiveCourse?) { liveCourse = course }
    fun getLiveCourseDetails(): LiveCourseDetails? = liveCourse?.let { LiveCourseDetails(it) }
    /**
     * False when there is no course.
     */
    fun isCourseTimerEnabled() = liveCourse?.isTimerEnabled == true
    fun isCourseTimerHidden() = liveCourse?.isTimerHidden == true
    fun getMetaDataState(): MetaDataStateFromDB? = metaDataState
    fun isStudentJoined() = studentJoined
    fun isPurchaseRequired() = purchaseRequired
    fun updatePurchaseFlow(required: Boolean) { purchaseRequired = required }

    // ---- session progress ----
    fun setSessionStarted(started: Boolean) {
        // sessionStarts fires only on the change from not started to started; setting true again
        // does nothing.
        if (started && !sessionStarted) sessionStarts.value = true
        // The old value is saved before it is overwritten.
        sessionAlreadyStarted = sessionStarted
        sessionStarted = started
    }
    fun isSessionStarted() = sessionStarted
    fun isSessionAlreadyStarted() = sessionAlreadyStarted
    fun setSessionStopped(stopped: Boolean) { sessionStopped = stopped }
    fun setSessionPaused(paused: Boolean) { sessionPaused = paused }
    fun setSessionLive(live: Boolean) { sessionLive = live }
    fun isSessionLive() = sessionLive
    fun isLiveStarted() = sessionLive
    fun isStreamStarted() = isStreamLive
    fun isSessionEnded() = sessionEnded
    fun setLiveEnded(ended: Boolean) {
        // Also marks the session ended, so getSessionState reads 4.
        liveEnded = ended
        sessionEnded = ended
    }
    fun endLiveWithError(message: String) {
        setLiveEnded(true)
        errorMessage.value = message
    }
    fun setClassStarted(started: Boolean) { classStarted = started }
    fun setConnecting(connecting: Boolean) { this.connecting = connecting }
    fun isConnecting() = connecting
    fun setJoinFailed(failed: Boolean) { joinFailed = failed }
    fun setLoading(loading: Boolean) {
        this.loading = loading
        // Uses setValue, so it must be called on the main thread.
        progressVisibility.value = loading
    }
    fun setShowCancel(show: Boolean) { showCancel = show }
    fun progressVisibility(): MutableLiveData<Boolean> = progressVisibility
    fun setTimeUp(up: Boolean) { timeUp = up }
    fun setSessionTimeExceeded(exceeded: Boolean) { sessionTimeExceeded = exceeded }
    fun onTimerFinished() {
        timeUp = true
        // Posts the session id, so observers know which session ran out.
        liveClassTimeOver.value = sessionIdValue
    }
    fun updateRemainingTime(seconds: Int, index: Int) {
        // index only goes to the log; the seconds become a Long for the LiveData.
        Logger.d(TAG, "updateRemainingTime: $seconds s, option $index")
        remainingTime.value = seconds.toLong()
    }
    fun getRemainingTime(): LiveData<Long> = remainingTime
    fun getLiveClassTimeOver(): LiveData<Int> = liveClassTimeOver
    fun getLastMonitoredTime() = lastMonitoredTime
    fun setLastMonitoredTime(seconds: Int) { lastMonitoredTime = seconds }
    fun isTimeBarSetup() = timeBarSetup
    fun initTimeBar() { timeBarSetup = true }
    fun clearSessionTimers() {
        isTimerRunning = false
        timeBarSetup = false
    }
    /**
     * Only a tutor can start, and only before a start and before any end.
     */
    fun canStartSession() = isTutor() && !sessionStarted && !sessionEnded
    /** Whether this user is in the live session now (not the base model's plan check). */
    override fun isSessionActive() = isActiveSession || (hmsJoined && !leftRoom)

    /**
     * The property form of isSessionActive, named sessionActiveFlag in Java. It is true when the
     * active flag is set, or while joined and not marked as left.
     */
    @get:JvmName("sessionActiveFlag")
    val isSessionActive: Boolean get() = isSessionActive()
    fun getRecordingStatus() = recordingStatus
    fun isRecordingEnabled() = recordingOn
    fun isMetadataPending() = !metaDataAvailable
    fun setMetaDataAvailable(available: Boolean) { metaDataAvailable = available }
    fun syncSessionState() {
        // Copies this user's switches into the session state, which isMicAllowed reads.
        sessionMediaState.mic = mediaState.mic
        sessionMediaState.cam = mediaState.cam
    }
    fun sessionState(): MediaState = sessionMediaState

    // ---- errors ----
    fun getErrorMessage(): LiveData<String?> = errorMessage
    fun setErrorMessage(message: String?) { errorMessage.value = message }
    fun getAlertErrorMessage(): LiveData<String?> = alertErrorMessage
    fun getErrorResponses(): LiveData<SessionError> = errorResponses
    fun getEndLiveClassResponse(): LiveData<EndLiveClassResponseModel> = endLiveClassResponse
    fun endLiveClassResponse(): LiveData<EndLiveClassResponseModel> = endLiveClassResponse
    fun getEndLiveClassData(): LiveData<Boolean> = endLiveClassData
    fun getExistingSessionData(): LiveData<ExistingSessionResponse> = existingSessionData
    fun getExistingSessionV3Data(): LiveData<ExistingSessionResponseV3> = existingSessionV3Data
    fun getJoinSessionResponse(): LiveData<JoinHMSSessionResponseModel?> = joinSessionResponse
    fun getJoinSessionV3Response(): LiveData<JoinHmsSessionResponseV3> = joinSessionV3Response
    fun getStartSessionResponse(): LiveData<String> = startSessionResponse

    // ---- stream and player ----
    fun setStreamKey(key: String?) { key?.let { streamKey = it } }
    fun setStreamId(id: String?) { streamId = id }
    /**
     * Replaces the token roomFromToken stored; rejoinSession uses whichever came last.
     */
    fun setToken(token: String?) { this.token = token }
    fun setMeetingUrl(url: String?) { meetingUrl = url }
    fun setRejoinDelay(delay: Long) { rejoinDelay = delay }
    fun setSeekbar(enabled: Boolean) { seekbar = enabled }
    fun setMirrorMode(mode: Int) { mirrorMode = mode }
    fun setEchoCancellation(enabled: Boolean) { echoCancellation = enabled }
    fun setDoubleStudentCount(enabled: Boolean) { doubleStudentCount = enabled }
    fun setHideStudentCount(hide: Boolean) { hideStudentCount = hide }
    fun shouldHideCount() = hideStudentCount
    fun setHybridSession(hybrid: Boolean) { hybridSession = hybrid }
    fun isHybridSession() = hybridSession
    fun setZeroLag(enabled: Boolean) { zeroLag = enabled }
    fun isZeroLag() = zeroLag
    fun isZeroLagEnabled() = zeroLag
    /**
     * Needs both zero lag and WebRTC.
     */
    fun isZeroLagViewActive() = zeroLag && webRtcEnabled
    fun setWebRtcEnabled(enabled: Boolean) {
        webRtcEnabled = enabled
        webRtcData.postValue(enabled)
    }
    fun isWebRtcEnabled() = webRtcEnabled
    fun isWebRtcStream() = webRtcEnabled
    fun isLowLatencyStream() = zeroLag
    fun setDualVideos(enabled: Boolean) { dualVideos = enabled }
    fun setNoChats(noChats: Boolean) { this.noChats = noChats }
    fun setLocalLogEnabled(enabled: Boolean) { localLogEnabled = enabled }
    fun getHlsUrl(): String? = hlsUrl
    fun getPlaybackUrl(): String? = hlsUrl
    fun setHlsPlayback(url: String?) { hlsUrl = url }
    fun isHlsEnabled() = !hlsUrl.isNullOrEmpty()
    /**
     * Streaming unless the session is hybrid or zero lag. This decides the start mode and
     * isHostSession.
     */
    fun isStreamingMode() = !hybridSession && !zeroLag
    /**
     * A student who is not on stage only watches.
     */
    fun isViewerMode() = !isTutor() && !onStage
    fun isStreamActive() = isStreamLive || sessionLive
    fun isActiveSpeaker(userId: String) = onStage && userId == dataManager.getUserId().toString()
    /**
     * Playback is held back while a seekbar is on and the time bar is not yet set up.
     */
    fun shouldDelayPlayback() = seekbar && !timeBarSetup
    /**
     * A student who has answered the poll skips the delay.
     */
    fun shouldSkipDelay() = pollAnswered
    fun shouldStopOnPlaybackEnd() = sessionEnded
    fun setPlayerReady(ready: Boolean) { playerReady = ready }
    fun isPlayerReady() = playerReady
    fun setPlayerActive(active: Boolean) { playerActive = active }
    fun isPlayerActive() = playerActive
    fun isPlayerLive() = sessionLive && playerActive
    /**
     * Retries happen only for students, and only while the session has not ended.
     */
    fun isPlayerRetryEnabled() = !isTutor() && !sessionEnded
    fun setPlaybackStarted(started: Boolean) {
        playbackStarted = started
        playerActive = started
    }
    fun getMediaItems(): ArrayList<String> = mediaItems
    fun setMediaItems(items: ArrayList<String>) { mediaItems = items }
    /**
     * Tutors, and viewers of a zero-lag session, get no quality choice.
     */
    fun isVideoQualityDisabled() = zeroLag || isTutor()
    /** Notes where the stream player stands, for the stats panel. */
    fun observePlayerStats(player: ExoPlayer) {
        // Reads the position once per call, in milliseconds; nothing here keeps polling.
        playerPosition = player.currentPosition
        Logger.d(TAG, "observePlayerStats: at $playerPosition ms")
    }

    fun observePlayerStats(player: LiveExoPlayer) {
        // Without an ExoPlayer inside, nothing is noted.
        player.getExoPlayer()?.let { observePlayerStats(it) }
    }

    fun observeWebRtcStats() {
        Logger.d(TAG, "observeWebRtcStats: tutor track ${tutorTrack != null}, screen ${screenTrack != null}")
    }

    // ---- media ----
    fun mediaState(): MediaState = mediaState
    fun getMediaState(): MediaState = mediaState
    fun getMediaSettings(): MediaState = mediaState
    fun getTutorMediaState(): MediaState = tutorMediaState
    fun setMicEnabled(enabled: Boolean) {
        // Writes both media states and the tutor mic LiveData. The room's audio is not changed
        // here; updateMic does that.
        mediaState.mic = enabled
        tutorMediaState.mic = enabled
        tutorMicEnabled.value = enabled
    }
    fun setCamEnabled(enabled: Boolean) {
        mediaState.cam = enabled
        tutorMediaState.cam = enabled
        tutorCameraEnabled.value = enabled
        // Inverted: true tells observers the camera went off.
        cameraStateLiveData.value = !enabled
    }
    fun setCameraEnabled(enabled: Boolean) = setCamEnabled(enabled)
    fun updateCam(enabled: Boolean) {
        mediaState.cam = enabled
        // Switches the room's video. Metadata is not updated; syncMediaState does that.
        AppServices.getInstance().setVideoEnabled(enabled)
    }
    fun updateMic(enabled: Boolean) {
        mediaState.mic = enabled
        // muteAudio takes the opposite of enabled.
        AppServices.getInstance().muteAudio(!enabled)
    }
    /**
     * Applies the stored switches to the room, then writes them to metadata as the stored mic and
     * cam.
     */
    fun syncMediaState() {
        AppServices.getInstance().muteAudio(!mediaState.mic)
        AppServices.getInstance().setVideoEnabled(mediaState.cam)
        updateRoomMetaData(JsonObject().apply {
            addProperty("mic", mediaState.mic)
            addProperty("cam", mediaState.cam)
        })
    }
    fun getTutorCameraEnabled(): LiveData<Boolean?> = tutorCameraEnabled
    fun getTutorMicEnabled(): LiveData<Boolean?> = tutorMicEnabled
    fun isMuted() = !tutorMediaState.mic
    fun isTutorMicMuted() = !tutorMediaState.mic
    /**
     * True only when both are on.
     */
    fun isTutorAudioVideoEnabled() = tutorMediaState.mic && tutorMediaState.cam
    fun updateTutorMuteStatus(muted: Boolean) {
        // muted set to true turns the mic off through setMicEnabled.
        tutorMuted = muted
        setMicEnabled(!muted)
    }
    fun isStudentAudioMuted() = studentAudioMuted
    fun setTutorVideoActive(active: Boolean) { tutorVideoActive = active }
    fun canToggleVideo() = isTutor() && hmsJoined
    fun setVideoEnabled(enabled: Boolean) {
        videoEnabled = enabled
        // The camera flags and their LiveData follow.
        setCamEnabled(enabled)
    }
    fun isVideoEnabled() = videoEnabled
    fun setVideoVisible(visible: Boolean) { videoVisible = visible }
    fun shouldHideVideo() = !videoVisible
    /**
     * The layout changes with two videos or a shared screen.
     */
    fun shouldUpdateVideoLayout() = dualVideos || screenShared
    fun hasControlsLayout() = !portraitMode
    fun setPortraitMode(portrait: Boolean) { portraitMode = portrait }
    fun setScreenShareEnabled(enabled: Boolean) { screenShareEnabled = enabled }
    fun setScreenShared(shared: Boolean) { screenShared = shared }
    fun setScreenSharing(sharing: Boolean) { screenSharing = sharing }
    fun isScreenSharing() = screenSharing
    /**
     * Either the flag or a held screen track counts as a shared screen.
     */
    fun hasScreenShare() = screenShared || screenTrack != null
    /**
     * Each call flips between the front and the back camera.
     */
    fun updateCameraOption() { frontCamera = !frontCamera }
    fun isFrontCamera() = frontCamera
    fun isFrontCameraReady() = frontCamera
    fun isBackCameraReady() = !frontCamera
    fun isCameraViewLocked() = cameraViewLocked
    fun isGoLiveEnabled() = isTutor() && !sessionLive
    fun isLiveIndicatorEnabled() = sessionLive
    fun isMicAllowed() = sessionMediaState.mic
    fun getVolume() = volume
    fun setVolume(volume: Double) { this.volume = volume }
    fun getScalingType() = scalingType
    fun setScalingType(type: String) { scalingType = type }
    fun setScaleType(type: String) { scaleType = type }

    // ---- metadata, chat, participants ----
    fun getMetaDataValues(): LiveData<HMSMetaDataValues> = metaDataValuesData
    /**
     * Built fresh from handRaiseEnabled on each call.
     */
    fun getMetaData(): HandRaiseMetaData = HandRaiseMetaData(handRaiseEnabled)
    fun updateMetaData(values: HMSMetaDataValues?) {
        metaDataValues = values
        // A null clears the field but posts nothing, so observers keep the last values.
        values?.let { metaDataValuesData.value = it }
    }
    /** The stored session values a join brought: chat, screen share and the pinned message. */
    fun updateSessionValues(session: HMSMetaDataValues?) {
        // Without values, nothing changes.
        session ?: return
        metaDataAvailable = true
        chatSettings.chat = session.chat
        chatSettings.pc = session.pc
        noChats = session.noChats
        // A null screenshare counts as off.
        screenShareEnabled = session.screenshare == true
        // A missing pin keeps the pinned message already held.
        session.pin?.let { pinnedChat = it }
    }

    /** The stored hand-raise, mic and camera state a join brought. */
    fun updateSessionState(session: HMSMetaDataValues?) {
        session ?: return
        // Any stored state marks the session active for isSessionActive.
        isActiveSession = true
        handRaiseEnabled = session.hr
        allowHandraise = session.hr
        sessionMediaState.mic = session.mic
        sessionMediaState.cam = session.cam
        session.blocked?.let { blockUsers(it) }
        // The values are also stored and posted, as updateMetaData does.
        updateMetaData(session)
    }
    fun blockUsers(users: List<String>) {
        // If this user was blocked and is still in the new list, nothing changes; if the user is
        // left out of the new list, blocked turns off and the change is marked.
        val wasBlocked = blocked
        blockedUsers = users
        blocked = users.contains(dataManager.getUserId().toString())
        blockStateChanged = wasBlocked != blocked
        blockAction = 1
        // The name stored is this user's display name, whoever is in the list.
        blockedUserName = dataManager.getDisplayName()
    }
    fun isBlocked() = blocked
    fun isBlockStateChanged() = blockStateChanged
    fun setBlockStateChanged(changed: Boolean) { blockStateChanged = changed }
    fun blockActionType() = blockAction
    fun setPinnedChat(pin: PinnedChatData) {
        pinnedChat = pin
        blockAction = 0
    }
    fun setPinnedChatData(pin: PinnedChatData) = setPinnedChat(pin)
    fun setChatEnabled(enabled: Boolean, isPrivate: Boolean) {
        chatSettings.chat = enabled
        // Private chat can be turned on here but not off; setPrivateChatEnabled turns it off.
        if (isPrivate) chatSettings.pc = true
    }
    fun setPrivateChatEnabled(enabled: Boolean) { chatSettings.pc = enabled }
    fun isChatAllowed() = chatSettings.chat
    /**
     * Needs chat on and noChats off.
     */
    fun isChatEnabled() = chatSettings.chat && !noChats
    fun getChatSettings(): ChatSettings = chatSettings
    fun addChatMessage(message: MessageActionData.ChatMessage) {
        chatMessages.add(message)
        // With no count yet, counting starts from 0.
        chatCount.value = (chatCount.value ?: 0) + 1
    }
    /**
     * On whenever organisation details exist.
     */
    fun isWatermarkTextEnabled() = getOrganizationDetails() != null
    fun getParticipantCount(): LiveData<Int> = participantCount
    fun getStudentCount(): LiveData<Int> = studentCount
    /**
     * A hidden count gives an empty string; otherwise 12 students of 15 shows as 12/15.
     */
    fun getParticipantCountText(students: Int, total: Int) = if (hideStudentCount) "" else "$students/$total"
    /** Puts the participant in the room's list, in place of its earlier entry. */
    fun updateParticipant(participant: RoomParticipants) {
        // An entry matches on both user id and hmsUniqueID. The new entry goes to the end of the
        // list.
        participants.removeAll { it.userId == participant.userId && it.hmsUniqueID == participant.hmsUniqueID }
        participants.add(participant)
        participantCreated = true
        participantCount.value = participants.size
        // Role 0 is the tutor; everyone else counts as a student.
        studentCount.value = participants.count { it.role != 0 }
    }
    fun updateParticipants(participant: RoomParticipants) = updateParticipant(participant)
    fun updateParticipantRole(role: String, userId: String, onDone: () -> Unit) {
        Logger.d(TAG, "updateParticipantRole: $userId -> $role")
        // The callback runs at once; the role only goes to the log.
        onDone()
    }
    fun isParticipantCreated() = participantCreated
    fun hasNoParticipants() = participants.isEmpty()
    fun isSoundAllowed() = true
    fun isNotificationEnabled() = true
    fun getVisibleFragment(): LiveData<String> = visibleFragment
    fun onFragmentClosed(name: String) {
        // Closing a fragment that is not shown changes nothing.
        if (visibleFragment.value == name) visibleFragment.value = ""
    }
    fun getControlBarHideEvent(): LiveData<Boolean> = controlBarHideEvent
    fun getSelectedTab(): LiveData<Int> = selectedTab
    fun getCourseDetailsEvent(): LiveData<CourseDetailsEvent?> = courseDetailsEvent
    fun getReloadEvent(): LiveData<Boolean> = reloadEvent
    fun getSessionCourseDetails(): LiveData<SessionCourseResponse> = sessionCourseDetails
    fun getKeyboardVisibility(): LiveData<Boolean?> = keyboardVisibility
    fun getInternetFlowNotWorking(): LiveData<Boolean> = internetFlowNotWorking
    fun getSidePanelVisible(): LiveData<Boolean> = sidePanelVisible
    fun setSidePanelVisible(visible: Boolean) { sidePanelVisible.value = visible }
    fun getSettingsConfig(): SettingsConfig = settingsConfig
    fun isSettingsOptionEnabled() = isTutor()
    fun isSettingsLocked() = !isTutor()
    fun isRestrictedMode() = hybridSession

    // ---- connection ----
    fun isConnected() = isConnected
    fun setConnected(connected: Boolean) {
        // Sets the model's flag and connection.isConnected together.
        isConnected = connected
        connection.isConnected = connected
    }
    fun isReconnecting() = reconnecting
    fun setReconnecting(reconnecting: Boolean) { this.reconnecting = reconnecting }
    fun isReconnectHandled() = reconnectHandled
    fun setReconnectHandled(handled: Boolean) { reconnectHandled = handled }
    fun connectionState(): ConnectionStatus? = connection
    fun getConnectionState(): ConnectionStatus? = connection
    fun getConnectionHandler(): ConnectionStatus? = connection
    fun getConnectivity(): ConnectionStatus? = connection
    /**
     * Unknown counts as available; only an explicit false gives false.
     */
    fun isInternetAvailable() = connection.internetAvailable.value != false
    fun setInternetLost(lost: Boolean) { internetLost = lost }
    fun setNetworkLost(lost: Boolean) { networkLost = lost }
    fun setNetworkLostZeroLag(lost: Boolean) { networkLostZeroLag = lost }
    fun setConnectionLost(lost: Boolean) { connectionLost = lost }

    // ---- analytics ----
    fun setAnalyticsTracker(tracker: AnalyticsTracker?) { analyticsTracker = tracker }
    fun getAnalyticsTracker(): AnalyticsTracker? = analyticsTracker
    fun analyticsTracker(): AnalyticsTracker? = analyticsTracker
    /**
     * A new map on each call, with the session id (-1 without one), the user id, the role and zero
     * lag.
     */
    fun getAnalyticsData(): HashMap<String, Any> = hashMapOf(
        "session_id" to sessionIdValue,
        "user_id" to dataManager.getUserId(),
        "is_tutor" to isTutor(),
        "zero_lag" to zeroLag
    )
    fun sessionAnalyticsInfo(): HashMap<String, Any> = getAnalyticsData()
    fun getTrackingData(): HashMap<String, Any> = getAnalyticsData()
    fun getDataManager(): DataManager = dataManager

    // =============================================================================================

    override fun onCleared() {
        // The listener is removed before the base class clears, so room callbacks no longer reach
        // this model.
        AppServices.getInstance().removeRoomListener(roomListener)
        super.onCleared()
    }

    /** Runs a server call; [step] names the step (0 join, 1 start, 2 end) when a failure stops the room. */
    private fun <T : Any> call(observable: Observable<T>, step: Int, onSuccess: (T) -> Unit) {
        // Runs the request on io and delivers on ui, so onSuccess may write LiveData with
        // setValue.
        compositeDisposable.add(
            observable.subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ onSuccess(it) }, { throwable ->
                    val message = RetrofitException.from(throwable).getErrorMessage()
                    Logger.d(TAG, "server step $step failed: $message")
                    // Steps 0, 1 and 2 reach the room as a SessionError that stops it; -1 only
                    // shows an alert. Either way the text comes from RetrofitException.
                    if (step >= 0) errorResponses.value = SessionError(step, message)
                    else alertErrorMessage.value = message
                })
        )
    }

    /**
     * A missing key and a JSON null both give null. A value of the wrong kind still throws when it
     * is converted.
     */
    private fun JsonObject.string(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString
    private fun JsonObject.int(key: String): Int? = get(key)?.takeUnless { it.isJsonNull }?.asInt
    private fun JsonObject.bool(key: String): Boolean? = get(key)?.takeUnless { it.isJsonNull }?.asBoolean

    /** Whether the room allows hand raises now. */
    class HandRaiseMetaData(val hr: Boolean)

    // ---- helpers' members: the stream address and the tutor's video surface ----

    /** The server's answer on where the stream plays, without the fallback address. */
    fun streamUrlResponse(): LiveData<HmsStreamUrlResponse?> = streamUrl.map { it?.first }

    /** Whether the tutor's video surface has been set up. */
    fun isTutorVideoActive() = tutorVideoActive

    companion object {
        private const val TAG = "LiveSessionViewModel"
    }

    // ---- helpers' members: camera ----

    /** 1 when the session mirrors the tutor's camera. */
    fun getMirrorMode() = mirrorMode

    // ---- helpers' members: session status, player and the student's mic ----
    /** The session's status as the room last set it (the live service's join status). */
    fun getSessionStatus(): String = hmsJoinStatus.orEmpty()
    /** Marks the stream player as started. */
    fun startPlayer() = setPlaybackStarted(true)
    fun setStudentMuted(muted: Boolean) { studentAudioMuted = muted }

    // ---- helpers' members: watermark and the countdown's end ----
    /** The organisation's switch (1) for the floating watermark over the stream. */
    fun getFloatingWatermarkFlag(): Int? = getOrganizationDetails()?.isWatermarkActive

    /** The session's countdown has run out. */
    var isTimerEnded: Boolean
        get() = timeUp
        set(value) { timeUp = value }
}
