package co.valmera.app.ui.antmedia.ui.session.activities

import android.util.Log
import android.view.View
import androidx.lifecycle.Observer
import a9.AppServices
import b9.LiveSessionViewModel2
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.base.BaseActivity
import jc.hide
import jc.isNotNullOrEmpty
import jc.isValid
import jc.show
import jc.startCountdown
import mj.DeeplinkHandler
import mj.Logger
import mj.TimeFormatter
import p8.ChatDisabledEvent
import p8.ChatEnabledEvent
import analytics.AnalyticsTracker
import v8.LiveClassEndDialog
import y8.LivePlayerListener

class LiveSessionActivity : BaseActivity(), LivePlayerListener, View.OnClickListener, LiveClassEndDialog.ActionListener {

    // ViewModel
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel2

    companion object {
        private const val TAG = "LiveSessionActivity"
    }

    private var isRecordingOn = false
    var expectedDuration = 0L

    fun setObservers() {
        Logger.d(TAG, "setObservers: ")
        // Only non-tutor sessions observe option data, hand-raise state and room metadata; tutors
        // skip this whole block.
        if (!mLiveSessionViewModel.isTutor()) {
            mLiveSessionViewModel.getOptionData().observe(this) {
                handleOptionData(it)
            }
            mLiveSessionViewModel.getHandRaiseState().observe(this) {
                handleHandRaiseState(it)
            }

            // Room metadata: blocked students, hand raise, mic, camera and chat
            mLiveSessionViewModel.getMetaDataValues().observe(this) {
                var isBlockedStudent = false
                it?.blocked?.apply {
                    // The blocked list holds user ids as strings, so the current user id is turned
                    // into a string before the lookup.
                    isBlockedStudent = this.contains("${getDataManager().getUserId()}")
                    Logger.d(TAG, "isBlockedStudent: $isBlockedStudent  isHandRaisingFeatureAvailable ${mLiveSessionViewModel.isHandRaisingFeatureAvailable()}")
                    // Zero-lag live sessions skip all hand-raise blocking driven by room metadata.
                    if (!isZeroLagLive()) {
                        if (!isBlockedStudent) {
                            if (mLiveSessionViewModel.isHandRaisingFeatureAvailable()) {
                                layoutBinding?.apply {
                                    // The hand-raise icon is shown only while its container is
                                    // already visible, so metadata never reveals a hidden
                                    // hand-raise area.
                                    if (handRaiseLayout?.visibility == View.VISIBLE)
                                        ivHandRaise?.show()
                                }
                            } else {
                                disableHandRaise()
                                setHandRaiseBlocked(true)
                            }
                        }
                        else {
                            disableHandRaise()
                            setHandRaiseBlocked(true)
                        }
                    }
                }
                val isMicOn = it.mic
                Logger.d(TAG, "micStatus : $isMicOn")
                updateMicStatus(isMicOn)
                setCameraState(getCameraState(it.cam))
                val isCamOn = it.cam
                Logger.d(TAG, "camStatus : $isCamOn")
                setAutoScroll(isCamOn)
                setCameraState(getCameraState(isCamOn))

                if (mLiveSessionViewModel.shouldUpdateVideoLayout()) {
                    updateVideoLayout()
                } else {
                    Log.i(TAG, "1")
                    showCameraPlaceholder(!isCamOn)
                }
                Logger.d(TAG, "setObservers: calling tutorCameraStatusUpdateToStudentSite(): 1")
                tutorCameraStatusUpdateToStudentSite(isCamOn)
                // Hand raise is only ever switched on here. Once a metadata update or earlier
                // state enables it, a later update with hr false does not disable it.
                mLiveSessionViewModel.setHandRaiseEnabled(it.hr || mLiveSessionViewModel.isHandRaiseEnabled())
                // The icon appears only when hr is on, the student is not blocked, the container
                // is visible and the feature is available. Every other combination resets hand
                // raise.
                if (it.hr && !isBlockedStudent) {
                    if (layoutBinding?.handRaiseLayout?.visibility == View.VISIBLE) {
                        if (mLiveSessionViewModel.isHandRaisingFeatureAvailable()) {
                            layoutBinding?.ivHandRaise?.show()
                        } else {
                            resetHandRaise()
                        }
                    } else {
                        resetHandRaise()
                    }
                } else {
                    resetHandRaise()
                }
                val isChatOn = it.chat
                // Chat enable and disable events go out on the bus only outside zero-lag live, so
                // chat there is unaffected by metadata.
                if (!isZeroLagLive()) {
                    if (isChatOn) {
                        AppServices.getInstance().getRxBus().send(ChatEnabledEvent())
                    } else {
                        AppServices.getInstance().getRxBus().send(ChatDisabledEvent())
                    }
                }
            }
        }

        mLiveSessionViewModel.getStudentCount().observe(this) { }
        mLiveSessionViewModel.getVisibleFragment().observe(this) {
            // Fragments are matched by their plain name strings.
            if (it == "ChatFragment") hideKeyboard2()
            else if (it == "RoomFragment") layoutBinding?.ivRoom?.hide()
            onFragmentChanged()
        }
        mLiveSessionViewModel.getControlBarHideEvent().observe(this) {
            layoutBinding?.controlBar?.root?.hide()
        }
        mLiveSessionViewModel.getSelectedTab().observe(this) {
            selectedTab = it
            updateSelectedTab()
        }
        mLiveSessionViewModel.getCourseDetailsEvent().observe(this) {
            // A missing course id falls back to -1, and then no navigation happens.
            val id = it?.metaData?.id ?: -1
            if (id != -1) {
                val deeplink = DeeplinkModel().also {
                    it.screen = "COURSE_DETAILS"
                    it.paramOne = id.toString()
                    it.paramFive = "1"
                }
                DeeplinkHandler.openDeeplink(this, deeplink, null)
                // The course details screen is opened before the session is left, so the user
                // lands on the course rather than on an empty screen.
                leaveSession(0, true)
            }
        }

        mLiveSessionViewModel.getReloadEvent().observe(this) {
            mLiveSessionViewModel.reloadSession()
        }

        mLiveSessionViewModel.getSessionCourseDetails().observe(this) {
            mLiveSessionViewModel.setCourse(it.data.course)
            if (mLiveSessionViewModel.isCourseTimerEnabled() && !mLiveSessionViewModel.isCourseTimerHidden()) {
                layoutBinding?.tvTimer?.show()
                layoutBinding?.sessionInfo?.tvInfo?.show()
            }
        }

        // Null camera and mic values are ignored, so the UI keeps its last known state.
        mLiveSessionViewModel.getTutorCameraEnabled().observe(this, Observer {
            if (it != null) {
                Logger.d(TAG, "updateUiOnTutorCameraEnabled")
                updateUiOnTutorCameraEnabled(it)
            }
        })

        mLiveSessionViewModel.getTutorMicEnabled().observe(this, Observer {
            if (it != null) {
                Logger.d(TAG, "updateUiOnTutorMicEnabled")
                updateUiOnTutorMicEnabled(it)
            }
        })

        mLiveSessionViewModel.getKeyboardVisibility().observe(this, Observer {
            if (it != null) {
                if (it) showKeyboard()
                else hideKeyboard2()
            }
        })

        mLiveSessionViewModel.getStartSessionResponse().observe(this) { result ->
            Logger.d(TAG, "callStartSession: startSessionResponse")
            // Any response containing "success" counts as a started session. Views and analytics
            // are set up only in that case.
            if (result.contains("success")) {
                onSessionStarted()
                setupSessionViews()
                mLiveSessionViewModel.getSessionId()?.let { id ->
                    val finalId = if (id.toInt().isValid(0)) {
                        id.toInt().toString()
                    } else {
                        "${mLiveSessionViewModel.getDefaultSessionId()}"
                    }
                    // The tracker records the current tab, the chosen id, the zero-lag mode and
                    // whether a playback URL exists.
                    val analyticsTracker = AnalyticsTracker(
                        this,
                        "$selectedTab",
                        finalId,
                        isZeroLagLive(),
                        mLiveSessionViewModel.getPlaybackUrl().isNotNullOrEmpty()
                    )
                    mLiveSessionViewModel.setAnalyticsTracker(analyticsTracker)
                    mLiveSessionViewModel.updateSessionId(id.toInt())
                }
            }
        }

        // Duration arrives in seconds
        mLiveSessionViewModel.getRemainingTime().observe(this) { duration ->
            layoutBinding?.timerLayout?.let { binding ->
                if (mLiveSessionViewModel.getPlaybackUrl().isNotNullOrEmpty()) {
                    // The countdown runs only when a playback URL is present, and analytics
                    // tracking stops before the timer appears.
                    mLiveSessionViewModel.getAnalyticsTracker()?.stopTracking()
                    binding.root.show()
                    var tickCount = 1

                    // The duration is in seconds and is turned into milliseconds for formatting,
                    // e.g. 90 becomes 90000.
                    startCountdown(TimeFormatter.formatMillis(duration * 1000)) { time ->
                        tickCount++
                        binding.tvTimer.text = time
                    }
                }
            }
        }
        mLiveSessionViewModel.getLiveClassTimeOver().observe(this) {
            // The end-of-class dialog gets its action listener right after being shown, so its
            // actions come back to this activity.
            LiveClassEndDialog.newInstance(it).apply {
                show(this@LiveSessionActivity.supportFragmentManager, LiveClassEndDialog.getDialogTag())
                setActionListener(this@LiveSessionActivity)
            }
        }
        observeLiveSessionEvents()
    }
}
