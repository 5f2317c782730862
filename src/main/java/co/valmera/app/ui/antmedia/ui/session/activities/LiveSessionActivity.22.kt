package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import livesession.LiveSessionViewModel2
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.Events
import co.valmera.app.data.model.antmedia.JoinSession
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.antmedia.ui.session.newLive.endSession.EndSessionActivity
import co.valmera.app.ui.antmedia.ui.session.rtc.models.MessageAction
import co.valmera.app.ui.antmedia.ui.session.rtc.models.MessageActionModel
import co.valmera.app.ui.antmedia.ui.session.rtc.models.toJson
import co.valmera.app.databinding.ActivityLiveSessionBinding
import liveservices.AppServices
import requests.SessionRequest
import dialogs.ConfirmDialogFragment
import mj.Logger
import extensions.hide
import extensions.isValidId
import dialoglisteners.ConfirmDialogListener
import liveplayer.LiveExoPlayer
import liveplayer.LivePlayerListener
import actions.ActionsAdapter
import hms.HmsPeer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LiveSessionActivity : BaseActivity(), LivePlayerListener,
    View.OnClickListener, ActionsAdapter.ActionListener {

    private lateinit var mLiveSessionViewModel: LiveSessionViewModel2 // main view model
    private var binding: ActivityLiveSessionBinding? = null
    private lateinit var liveExoPlayer: LiveExoPlayer

    private var sessionId: Int = -1
    private var hmsRoomName: String? = null
    private var isTutor: Boolean = false
    private var canExit: Boolean = false
    private var entityType: String? = null
    private var paramList: ParamList = ParamList()
    private var agoraType: Int? = -1

    private lateinit var whoCalledMe: String

    fun onPeerJoined(eventCode: Int, hmsPeer: HmsPeer) {
        AppServices.instance.getParticipants().forEach {
            Logger.d("LiveSessionActivity", "onPeerUpdate: PEER_JOINED: connid: ${it.connectionID}; cid: ${hmsPeer.peerId}; pid: ${hmsPeer.peerName}")
            // A peer already in the participant list with the same id is a rejoin; a leave event
            // is queued for the old entry before the new one is added below.
            if (it.hmsUniqueID == hmsPeer.peerId) {
                // the same student is already in the list, so the earlier entry is replaced
                val peer = it.name
                val pid = it.hmsPeer?.peerName
                Logger.d("LiveSessionActivity", "onPeerUpdate: PEER_JOINED: removing duplicate student: peer: $peer; pid: $pid")
                Logger.d("LiveSessionActivity", "onPeerUpdate: PEER_JOINED: connID: ${it.connectionID}; huid: ${it.hmsUniqueID}; uid: ${it.uniqueID}")
                AppServices.instance.addEvent(
                    Events(it.connectionID.toString(), it.uniqueID.toString(), "", 0, false,eventCode,it.name.toString(),"")
                )
                val metaDataFromParticipant = hmsPeer.metaData
                Logger.d("LiveSessionActivity", "participantJoinedSession: metaData: $metaDataFromParticipant: previous meta:${it.studentMetaData}")
                val previousState = it.studentMetaData?.handraiseStatus
                // A student whose hand raise had been accepted loses that state on rejoin, so the
                // hand raise flag is reset.
                if (previousState == "HR_ACC") {
                    mLiveSessionViewModel.setHandRaised(false)
                }
            }
        }
        // The peer is always added, whether or not a matching earlier entry was found; only tutors
        // start with the mic status on.
        AppServices.instance.addParticipant(
            JoinSession(
                name = hmsPeer.peerName,
                isMicStatus = hmsPeer.role.roleName == "tutor",
                connectionID = hmsPeer.peerId.toString(),
                studentUniqueID =hmsPeer.peerType,
                uniqueID = "",
                hlsStreamUrl = "",
                rtmpPushUrl = "",
                huid = hmsPeer.peerId.toString()

            ),hmsPeer
        )
    }
    fun hideLiveClassStudentLoader() {
        Logger.d("LiveSessionActivity", "hideLiveClassStudentLoader: ")
        binding?.studentLoaderBinding?.root?.hide()
        binding?.loaderBinding?.root?.hide()
        binding?.secondLoaderBinding?.root?.hide()
    }

    fun pausePlayer() {
        Logger.d("LiveSessionActivity", "pausePlayer: ")
        if (::liveExoPlayer.isInitialized) {
            liveExoPlayer.setPlayWhenReady(false)
        }
    }

    fun resumeSessionIfNeeded() {
        // Nothing is resumed while already joined; otherwise the resume runs on the main thread
        // only when the view model allows starting.
        if (mLiveSessionViewModel.isJoined()) {
            return
        }
        if (mLiveSessionViewModel.canStartSession()) {
            lifecycleScope.launch(Dispatchers.Main) {
                ResumeSessionCoroutine(this@LiveSessionActivity)
            }
        }
    }

    /**
     * Redirects the user to the end session screen.
     */
    fun openEndSessionScreen() {
        // A missing title becomes the text "null" here, because toString is applied to the
        // nullable text.
        val sessionTitle = binding?.controlBar?.sessionTitle?.text.toString()
        val liveCourseName = mLiveSessionViewModel.getLiveCourseDetails()?.details?.name.orEmpty()
        val liveCourseDescription = mLiveSessionViewModel.getLiveCourseDetails()?.details?.description.orEmpty()
        val liveCourseImageUrl = mLiveSessionViewModel.getLiveCourseDetails()?.details?.imageUrl.orEmpty()
        val createIntent = EndSessionActivity.createIntent(
            this,
            isLiveCourse = mLiveSessionViewModel.getSessionMode(),
            isTutor = this.isTutor,
            isMeetingOwner = mLiveSessionViewModel.isMeetingOwner(),
            liveClassVersion = this.canExit,
            sessionId = sessionTitle,
            sessionLiveId = this.sessionId,
            whoCalledMe = this.whoCalledMe,
            roomSid = this.agoraType,
            paramList = intent.getStringExtra("PARAM_LIST").toString(),
            hmsRoomName = hmsRoomName,
            entityType = entityType,
            baseCurrentUserId = dataManager().getUserId(),
            isChatEnabled = mLiveSessionViewModel.isChatEnabled(),
            liveCourseName = liveCourseName,
            liveCourseType = liveCourseDescription,
            liveCourseTeacherName = liveCourseImageUrl,
            isStudentJoined = mLiveSessionViewModel.isStudentJoined(),
            metaDataState = mLiveSessionViewModel.getMetaDataState()
        )
        // FLAG_ACTIVITY_SINGLE_TOP reuses the end session screen if it is already on top instead
        // of stacking a second copy.
        createIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(createIntent)
    }

    fun hideMicStatus() {
        Logger.d("LiveSessionActivity", "hideMicStatus: ")
        // The mic control is hidden and disabled only for students who are not allowed to speak;
        // tutors always keep it.
        if (!isTutor && !mLiveSessionViewModel.isMicAllowed()) {
            Logger.d("LiveSessionActivity", "hideMicStatus: inside")
            runWithDelay({
                binding?.controlBar?.micIcon?.hide()
                binding?.controlBar?.micIcon?.isClickable = false
                binding?.controlBar?.micIcon?.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        this.resources,
                        R.drawable.ic_new_mic_off,
                        this.theme
                    )
                )
            }, 0
            )
        }
    }

    fun performCleanUp(delayMillis: Long, isEndMeetingCalled: Boolean = false, skipNavigation: Boolean = false) {
        Logger.d("LiveSessionActivity", "performCleanUp")
        runWithDelay({
            // The whole body sits in try/finally so viewModelStore is cleared even when cleanup
            // itself throws; view models must not outlive this screen's session.
            try {
                try {
                    // Zero-lag live uses its own player, so it is released here and the ExoPlayer
                    // branch below is skipped for it.
                    if (isZeroLagLive()) {
                        setScreenSharing(true)
                        releaseZeroLagPlayer()
                    }

                    // liveExoPlayer is lateinit, so it is touched only after the initialized
                    // check; cleanup can run before the player was ever set up.
                    if (!isZeroLagLive() && ::liveExoPlayer.isInitialized) {
                        liveExoPlayer.setPlayWhenReady(false)
                        liveExoPlayer.setLifecycleOwner(lifecycleScope)
                        binding?.videoPlayer?.setPlayer(null)
                        binding?.videoPlayer?.videoSurfaceView?.setOnClickListener(null)
                    }

                    mLiveSessionViewModel.clearSessionTimers()
                    println("HMS SDK Leave called")
                    setFullScreen(true)
                    resetSessionViews()
                    setSpeaking(true)
                    mLiveSessionViewModel.isRejoining = false
                    setPollVisible(false)

                    // Disposing an already disposed composite is avoided; once disposed, the same
                    // composite drops any later subscriptions added to it.
                    if (!compositeDisposable().isDisposed) {
                        compositeDisposable().dispose()
                    }

                    mLiveSessionViewModel.isConnected = false

                    mLiveSessionViewModel.resetChatCount()

                    // Navigation is skipped for zero-lag live and when the caller passes
                    // skipNavigation, so the activity stays open in those cases; otherwise
                    // finishAfterCleanUp decides where to go based on isEndMeetingCalled.
                    if (!skipNavigation && !isZeroLagLive()) {
                        finishAfterCleanUp(isEndMeetingCalled)
                    }
                }catch (e5: Exception) {
                    Logger.e("LiveSessionActivity", "cleanup_exception: $e5")
                    // The bundle records session id, method and user type so the failed cleanup
                    // can be traced in the logged event.
                    val bundle = Bundle().apply {
                        putString("liveSessionID", sessionId.toString())
                        putString("methodName", "performCleanUp()")
                        putString("URL", "antMediaURL")
                        putString("userType", getUserType().toString())
                    }
                    e5.printStackTrace()
                    bundle.putString("error",e5.toString())
                    mLiveSessionViewModel.logCleanupEvent(this@LiveSessionActivity,"cleanup_exception",bundle)
                    onCleanUpFailed()

                }
            }
            finally {
                viewModelStore.clear()
            }

        }, delayMillis)
    }

    fun sendRoomMessage(message: String?) {
        lifecycleScope.launch(Dispatchers.Main) {
            SendRoomMessageCoroutine(this@LiveSessionActivity, message)
        }
    }

    fun callStartSession() {
        Logger.d("LiveSessionActivity", "callStartSession: ")
        // Non-owners go through startSessionWithMode only when the organization has no valid
        // course id for this service; owners and the remaining cases start the session for the
        // entity instead.
        if (!mLiveSessionViewModel.isMeetingOwner()) {
            val get = mLiveSessionViewModel.getOrganizationDetails()
            if (!isValidId(get?.mmServiceEnabledOnCourses)) {
                mLiveSessionViewModel.startSessionWithMode(
                    sessionId, mLiveSessionViewModel.getSessionLimit(), agoraType
                )
                return
            }
        }

        mLiveSessionViewModel.startSessionForEntity(
            SessionRequest(paramList.entityName, sessionId)
        )


    }

    fun refreshSessionState() {
        lifecycleScope.launch(Dispatchers.Main) {
            RefreshSessionStateCoroutine(this@LiveSessionActivity)
        }
    }

    fun showNoAttendeesWarning() {
        // The dialog is tagged with the warning string, so a second call finds the shown dialog by
        // that tag and returns without stacking another.
        if (supportFragmentManager.findFragmentByTag(
                this@LiveSessionActivity.getString(
                    R.string.no_attendees_warning
                )
            ) != null
        ) { // the warning is already shown
            return
        }
        val dialog = ConfirmDialogFragment.newInstance(
            this@LiveSessionActivity.getString(R.string.end_session),
            this@LiveSessionActivity.getString(R.string.continue_session),
            this@LiveSessionActivity.getString(R.string.no_attendees_warning),
            this@LiveSessionActivity.getString(R.string.no_attendees_have_joined_your_live_session)
        )

        dialog.setConfirmListener(object : ConfirmDialogListener {
            override fun onContinue() {
                dialog.dismiss()
            }

            override fun onEndSession() {
                // Ending from the warning runs cleanup after a one second delay, then the dialog
                // is dismissed.
                performCleanUp(1000L)
                dialog.dismiss()
            }
        })

        dialog.show(
            supportFragmentManager,
            this@LiveSessionActivity.getString(R.string.no_attendees_warning)
        )
    }

    fun hideHandRaiseIfNeeded() {
        runWithDelay({
            if (!isZeroLagLive()) {
                // Hand raise is disabled only when a hand is raised, not locked, and the toggle is
                // visible; zero-lag live is left untouched.
                if (mLiveSessionViewModel.isHandRaised && !mLiveSessionViewModel.isHandraiseLocked) {
                    val isHandRaisedToggleVisible =
                        binding?.handRaiseContainer?.visibility == View.VISIBLE
                    if (isHandRaisedToggleVisible) {
                        disableHandRaise()
                        binding?.handRaiseIcon?.setImageDrawable(
                            ResourcesCompat.getDrawable(
                                this.resources,
                                R.drawable.ic_new_hand_raised_disabled,
                                this.theme
                            )
                        )
                    }
                }
            }
        }, 0)

    }

    fun updateVideoVisibility(isVisible: Boolean) {
        if (isVisible) {
            binding?.controlBar?.cameraIcon?.hide()
            binding?.controlBar?.cameraLabel?.hide()
        }
        binding?.speakerIcon?.hide()
        binding?.statusText?.hide()
    }

    fun endLiveSession2() {
        // With no participants the session is finished directly; otherwise the countdown stops and
        // the end is broadcast as a room message.
        if (mLiveSessionViewModel.hasNoParticipants()) {
            finishSession()
        } else {
            // participants are told through a room message that the session ends
            mLiveSessionViewModel.cancelCountdown()
            val payload = MessageActionModel(MessageAction.EndLiveSession)
            val message2 = payload.toJson()
            mLiveSessionViewModel.sendRoomMessage(message2)
        }
    }
}
