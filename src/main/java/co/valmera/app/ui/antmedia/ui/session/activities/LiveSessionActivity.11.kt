package co.valmera.app.ui.antmedia.ui.session.activities

import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import b9.LiveSessionViewModel2
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.PollResultDataHMS
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import mj.Logger
import p8.OnClassStartedEvent
import p8.OnMessageEvent
import p8.OnPollCreatedEvent
import p8.OnPollEndedEvent
import p8.OnStartSessionEvent
import p8.OnTutorAudioDisabledEvent
import p8.OnTutorAudioEnabledEvent
import p8.OnTutorDisconnectedEvent
import p8.OnTutorEndedSessionEvent
import p8.OnTutorVideoDisabledEvent
import p8.TutorVideoEnabledEvent
import q8.HandRaiseState
import analytics.AnalyticsTracker
import v8.LiveActionsAdapter
import y8.LivePlayerListener
import c9.DeviceUtils
import jc.ViewUtils
import a9.AppServices
import fe.LiveEntityEvent

/**
 * Screen for a live session. It reacts to live events pushed on the app's event bus, forwards
 * tutor media toggles and hand-raise metadata to the view model, and copies session identity into
 * the view model.
 */
class LiveSessionActivity : BaseActivity(), LivePlayerListener, View.OnClickListener,
    LiveActionsAdapter.ActionListener {

    private lateinit var mLiveSessionViewModel: LiveSessionViewModel2

    private var cameraType = -1
    private var participantRole: Int = 1
    private var isTutor = false
    private var sessionId = -1
    private var entityName: String = ""

    lateinit var sessionKey: String

    private var alertDialog: AlertDialog? = null

    /**
     * Every subscription is held in compositeDisposable, so it ends with that container. Calling
     * this twice adds a second subscription, and each event is then handled twice.
     */
    fun observeLiveEvents() {
        Logger.d("LiveSessionActivity", "observeLiveEvents()")
        compositeDisposable.add(
            AppServices.getInstance().liveEventBus().observe()
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui()).subscribe(
                    { event ->
                        if (event !is OnMessageEvent) {
                            Logger.d("LiveSessionActivity", "observeLiveEvents $event")
                        }
                        when (event) {
                            is OnClassStartedEvent -> {
                                Logger.d("LiveSessionActivity", "observeLiveEvents: OnClassStarted")
                                mLiveSessionViewModel.setClassStarted(true)

                                mLiveSessionViewModel.setStreamId(event.sessionId)
                                playerUrl = "${event.url}/streams/${event.sessionId}_adaptive.m3u8"
                                Logger.d("LiveSessionActivity", "Player URL: $playerUrl")

                                // The stream id and URL are set before the player starts, so
                                // initPlayer reads the values for this session.
                                initPlayer()

                                runDelayed(HideViewAction(this), 0L)

                                updateVideoViews()
                            }

                            is OnStartSessionEvent -> {
                                Logger.d("LiveSessionActivity", "observeLiveEvents: OnStartSession")
                                if (isZeroLagLive()) {
                                    Logger.d("LiveSessionActivity", "observeLiveEvents: startSession response received")
                                    runDelayed(ObserveSessionStateAction(this), 100L)
                                }
                            }

                            is TutorVideoEnabledEvent -> {
                                Logger.d("LiveSessionActivity", "observeLiveEvents: OnTutorVideoEnabled")
                                isAutoScrollChat = true
                                updateVideoViews()
                                // If the player is already running, it is restarted to pick up the
                                // video change. Otherwise only the tutor profile picture is
                                // hidden.
                                if (mLiveSessionViewModel.isPlayerReady()) {
                                    restartPlayer()
                                } else {
                                    Log.i("LiveSessionActivity", "4")
                                    showHideTutorProfilePic(false)
                                }

                                Log.i("LiveSessionActivity", "setObservers: calling tutorCameraStatusUpdateToStudentSite(): 2")
                                tutorCameraStatusUpdateToStudentSite(true)
                            }

                            is OnTutorVideoDisabledEvent -> {
                                Logger.d("LiveSessionActivity", "observeLiveEvents: OnTutorVideoDisabled")
                                isAutoScrollChat = false
                                // Outside streaming mode, a video-off event changes only the chat
                                // auto-scroll flag.
                                if (mLiveSessionViewModel.isStreamingMode()) {
                                    setTutorStatusMessage(getMuteStatusMessage(false, false))
                                    if (mLiveSessionViewModel.isPlayerReady()) {
                                        restartPlayer()
                                    } else {
                                        Log.i("LiveSessionActivity", "5")
                                        showHideTutorProfilePic(true)
                                    }
                                    Log.i("LiveSessionActivity", "setObservers: calling tutorCameraStatusUpdateToStudentSite(): 3")
                                    tutorCameraStatusUpdateToStudentSite(false)
                                }
                            }

                            is OnTutorAudioEnabledEvent -> {
                                Logger.d("LiveSessionActivity", "observeLiveEvents: OnTutorAudioEnabled")
                                // Zero-lag sessions also schedule a retry after the poll duration.
                                // The toast below is shown in every case.
                                if (isZeroLagLive()) {
                                    val message = getString(R.string.tutor_unmuted_mic)
                                    runDelayed(
                                        RetryStartAction(this, message, -1), getPollDurationMillis()
                                    )
                                }

                                // Show toast message for audio enabled
                                val message = getString(R.string.tutor_mic_is_unmuted)
                                showStatusToast(message, R.drawable.ic_new_microphone_toast_on)

                                if (mLiveSessionViewModel.isStreamingMode()) {
                                    setTutorStatusMessage(getMuteStatusMessage(true, false))
                                    updateTutorMicStatus(true)
                                }
                            }

                            is OnTutorAudioDisabledEvent -> {
                                Logger.d("LiveSessionActivity", "observeLiveEvents: OnTutorAudioDisabled")
                                if (isZeroLagLive()) {
                                    val message = getString(R.string.tutor_muted_mic)
                                    runDelayed(
                                        RetryConnectAction(this, message, -2), getPollDurationMillis()
                                    )
                                }

                                // Show toast message for audio disabled
                                val message = getString(R.string.tutor_mic_is_muted)
                                showStatusToast(message, R.drawable.ic_new_microphone_toast_off)

                                if (mLiveSessionViewModel.isStreamingMode()) {
                                    setTutorStatusMessage(getMuteStatusMessage(false))
                                    updateTutorMicStatus(false)
                                }
                            }

                            is OnTutorDisconnectedEvent -> {
                                Logger.d("LiveSessionActivity", "observeLiveEvents: OnTutorDisconnected")
                                mLiveSessionViewModel.setClassStarted(false)
                                runDelayed(TutorDisconnectedAction(this), 0L)
                            }

                            is OnTutorEndedSessionEvent -> {
                                Logger.d("LiveSessionActivity", "observeLiveEvents: OnTutorEndedSession")
                                // Speaker, zero-lag, speaking and screen-sharing sessions skip the
                                // end-of-session handling. The early return leaves the when block,
                                // but the stream keeps running and later events are still
                                // delivered.
                                if (isSpeakerMode() || isZeroLagLive() || isSpeaking() || isScreenSharing()) {
                                    return@subscribe
                                }
                                lifecycleScope.launch(Dispatchers.Main) { TutorEndedCoroutine() }
                                // The general end call runs only when the session is not an entity
                                // session and the organization has not enabled the mm service on
                                // courses. In all other cases the entity variant runs with the
                                // entity name and id.
                                if (!mLiveSessionViewModel.isEntitySession() &&
                                    !ViewUtils.isEnabled(mLiveSessionViewModel.getOrganizationDetails()?.mmServiceEnabledOnCourses)
                                )
                                    mLiveSessionViewModel.endLiveClass(getEntityId(), null, getPollResultCount())
                                else {
                                    val entityId = getEntityId()
                                    mLiveSessionViewModel.endLiveClassForEntity(LiveEntityEvent(sessionParams().getEntityName(), entityId))
                                }
                                val endLiveClassHandler = EndLiveClassResponseHandler(this)
                                // A new observer is attached each time this event arrives. A
                                // repeated end event therefore makes the handler run more than
                                // once on the same response.
                                mLiveSessionViewModel.getEndLiveClassResponse()
                                    .observe(this, Observer { endLiveClassHandler(it) })
                            }

                            is OnMessageEvent -> {
                                val message = event.message
                                if (isZeroLagLive()) {
                                    // In zero-lag mode, any state other than 4 moves the stored
                                    // connection start time back by one unit and launches a
                                    // refresh. The message itself is then handled in every case.
                                    if (mLiveSessionViewModel.getSessionState() != 4) {
                                        setConnectionStartTime(getConnectionStartTime() - 1L)
                                        lifecycleScope.launch(Dispatchers.Main) { RefreshSessionCoroutine() }
                                    }
                                }
                                handleMessage(message)
                            }

                            is OnPollCreatedEvent -> {
                                Logger.d("LiveSessionActivity", "observeLiveEvents: OnPollCreated")
                                handlePollCreated(event.pollData, event.isNew)
                                // The poll view opens automatically only when it is not already
                                // added and the window is not in picture-in-picture. In landscape
                                // the poll button inside the live-info layout is clicked instead
                                // of the portrait one.
                                if (!pollFragment.isAdded) {
                                    if (!DeviceUtils.isInPipMode(window, this)) {
                                        if (DeviceUtils.isLandscape(resources)) {
                                            binding?.layoutLiveInfo?.ivPoll?.performClick()
                                        } else {
                                            binding?.ivPoll?.performClick()
                                        }
                                    }
                                }
                            }

                            is OnPollEndedEvent -> {
                                Logger.d("LiveSessionActivity", "observeLiveEvents: OnPollEndedWithResult")
                                // A result JSON that cannot be parsed makes Gson throw inside this
                                // handler. The exception then goes to the error callback, which
                                // ends the subscription.
                                val pollResultData = Gson().fromJson(event.resultJson, PollResultDataHMS::class.java)
                                handlePollResultHms(pollResultData)
                            }

                            else -> {

                            }
                        }
                    }, { throwable -> throwable?.printStackTrace() })
        )

        // This coroutine is started once per call, in addition to the bus subscription above.
        lifecycleScope.launch(Dispatchers.Main) { ObserveLiveEventsCoroutine() }
    }

    /**
     * Only tutors can toggle video, and only when the view model allows it. Streaming mode sends
     * the change through the shared app service, while other modes keep it in the view model.
     */
    fun setTutorVideo(isVideoOn: Boolean) {
        if (isTutor) {
            if (mLiveSessionViewModel.canToggleVideo()) {
                Logger.d("LiveSessionActivity", "setTutorVideo onClick: VIDEO STATUS $isVideoOn")
                if (mLiveSessionViewModel.isStreamingMode()) {
                    AppServices.getInstance().setVideoEnabled(isVideoOn)
                } else {
                    mLiveSessionViewModel.setVideoEnabled(isVideoOn)
                }
            }
        }
    }

    /**
     * The result is empty unless isVideoOn is explicitly false, so null also gives an empty
     * message. The text depends on whether the message is about the current user and on the
     * current mic state.
     */
    fun getVideoOffMessage(isVideoOn: Boolean?, isSelf: Boolean): String {
        var message = ""
        if (isVideoOn != null && !isVideoOn) {
            message = if (isSelf) {
                if (mLiveSessionViewModel.getMediaState().mic) getString(R.string.you_has_turned_off_their_video)
                else getString(R.string.you_have_turned_off_their_mic_and_video)
            } else {
                if (mLiveSessionViewModel.getMediaState().mic) getString(R.string.tutor_has_turned_off_their_video)
                else getString(R.string.tutor_have_turned_off_their_mic_and_video)
            }
        }
        return message
    }

    /**
     * Reads the hand-raise flag from metadata JSON. Values other than the two known ones are
     * ignored. Bad or null JSON is caught and only logged, so state stays as it was.
     */
    fun updateStudentRaiseHandStatus(jsonBody: String?) {
        Logger.d("LiveSessionActivity", "updateStudentRaiseHandStatus: ")
        try {
            val handRaiseStatus = Gson().fromJson(jsonBody, HMSMetaData::class.java).isHandraiseEnable()
            val isHandRaiseDisabled = handRaiseStatus == "HANDRAISE_DISABLED"
            if (isHandRaiseDisabled) {
                mLiveSessionViewModel.setHandRaiseEnabled(false)
                // Show toast message for hand raise disabled
                val message = getString(R.string.tutor_has_disabled_handraise)
                showMessage(message, R.drawable.ic_new_hand_raise_message)
                updateHandRaiseView()

            } else if (handRaiseStatus == "HANDRAISE_ENABLED") {
                mLiveSessionViewModel.setHandRaiseEnabled(true)
                // Turning hand raise back on also resets the hand-raise state to none, which
                // clears any earlier raise.
                mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_NONE)
            }
        } catch (e: java.lang.Exception) {
            Logger.d("LiveSessionActivity", "updateStudentRaiseHandStatus: ERROR: " + e.message)
        }
    }

    /**
     * Copies the key, role, id and name into the view model before it is registered for analytics.
     * With the default field values this sends role 1, session id "-1" and an empty name.
     */
    fun setViewModelData() {
        Logger.d("LiveSessionActivity", "setVMData: ")
        mLiveSessionViewModel.setEntityKey(getEntityKey())
        mLiveSessionViewModel.setParticipantRole(participantRole)
        mLiveSessionViewModel.setSessionId(sessionId.toString())
        mLiveSessionViewModel.setEntityName(entityName)
        AnalyticsTracker.register(mLiveSessionViewModel)
    }

}
