package co.valmera.app.ui.antmedia.ui.session.activities

import android.annotation.SuppressLint
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.ui.base.BaseActivity
import commonutils.DateFormats
import commonutils.DateUtils2
import mj.Logger
import co.valmera.app.databinding.ActivityLiveSessionBinding
import data.DataManager
import deviceutils.DeviceUtils
import dialogs.AlertDialog2
import dialogs.ConfirmDialogFactory
import dialogs.ConfirmDialogFragment
import java.util.Calendar
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.hms.video.utils.SharedEglContext
import liveplayer.DialogUtils
import liveplayer.LiveExoPlayer
import liveplayer.LivePlayerListener
import org.webrtc.RendererCommon
import sessiondialogs.DisconnectDialogFragment
import sessiondialogs.SessionActions
import sessionviewmodel.LiveSessionViewModel2
import viewutils.hideView

class LiveSessionActivity : BaseActivity(), LivePlayerListener, View.OnClickListener,
    SessionActions.ActionListener {

    private var meetingSession: DisconnectDialogFragment? = null
    var expectedDuration: Long = 0L
    private var isInSession: Boolean = false
    private var isPortrait: Boolean = false
    private var connectionStartTime = 0L
    private var leaveDialog: AlertDialog? = null
    private var alertDialog: AlertDialog? = null
    private var muteDialog: AlertDialog? = null
    private var removeParticipantDialog: AlertDialog? = null
    private var raiseHandDialog: AlertDialog? = null
    private var participantAdapter: AlertDialog2? = null
    private lateinit var liveExoPlayer: LiveExoPlayer
    private var isPollVisible: Boolean = false
    private var isTutor = false
    private var agoraType: Int? = -1
    private val mainHandler = Handler(Looper.getMainLooper())
    var entityName: String = ""
    private var paramList:ParamList = ParamList()
    private var countDownTimer: CountDownTimer? = null


    @Inject
    lateinit var sessionRepository: DataManager
    private var binding: ActivityLiveSessionBinding? = null
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel2
    private var entityId = -1
    private var sessionId = -1
    private var currentPage: Int = 1
    private var isPlayerPaused = false
    private var isRecordingOn = false

    fun initSession() {
        Logger.d("LiveSessionActivity", "initSession: ")
        mLiveSessionViewModel.resetSession()
        if (sessionId != -1) {
            // The name is the entity name followed by the current time in the session date format.
            val sessionName = entityName + " " + DateUtils2.formatTime(
                Calendar.getInstance().timeInMillis,
                DateFormats.SESSION_DATE_FORMAT
            )
            // Returns without joining while a poll is shown, so no join flow starts then.
            if (isPollVisible) {
                return
            }
            // With V3 enabled, only a rejoining tutor fetches existing data first; a fresh tutor
            // and every learner go straight to startSession.
            if (mLiveSessionViewModel.isV3Enabled()) {
                if (isTutor) {
                    if (paramList.rejoin) {
                        // A rejoining tutor fetches the running session before joining it
                        mLiveSessionViewModel.getExistingSessionV3Data().observe(this) { model ->
                            applyExistingSessionV3(model.existingData)
                            joinHMSSession()
                        }
                        // Starts the fetch whose result the observer above turns into a join.
                        mLiveSessionViewModel.getExistingSessionV3(paramList.entityType, sessionId, entityId)
                    } else {
                        startSession()
                    }
                } else {
                    startSession()
                }
            } else if (isTutor) {
                // A non-V3 tutor joins the session already in progress instead of creating one.
                mLiveSessionViewModel.getExistingSessionData().observe(this) { model ->
                    applyExistingSession(model.existingData)
                    joinHMSSession()
                }
                mLiveSessionViewModel.getExistingSession(sessionId, agoraType)
            } else {
                // A non-V3 learner joins once data arrives on the existing-session stream after
                // createSession below.
                mLiveSessionViewModel.getExistingSessionData().observe(this) {
                    lifecycleScope.launch(Dispatchers.Main) {
                        joinHMSSession()
                    }
                }
                mLiveSessionViewModel.createSession(
                    sessionId,
                    isTutor,
                    mLiveSessionViewModel.getSessionTitle(),
                    entityId,
                    mLiveSessionViewModel.getSessionDescription(),
                    sessionName,
                    agoraType,
                    paramList
                )
            }
        }
    }

    fun goLive() {
        if (isPlayerPaused) {
            binding?.layoutControls?.ivPlayPause?.setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.ic_pause_new)
            )
            liveExoPlayer.play()
            // Flips the flag back to playing; only reached when it was paused, so the result is
            // always false here.
            isPlayerPaused = !isPlayerPaused
        }
        // Jumps to the live edge even when the player was not paused, so tapping go-live always
        // returns to real time. Playback resumes first so the seek lands on a playing stream.
        liveExoPlayer.seekTo(liveExoPlayer.getLiveEdgePosition())
        refreshPlayerState()
        restorePlayer()
    }

    fun showRaiseHandDialog() {
        // Tablets and phones use different dialog types with the same texts and listener.
        val dialog = if (DeviceUtils.isTablet(resources))
            ConfirmDialogFactory.create(
                getString(R.string.cancel),
                getString(R.string.ok),
                getString(R.string.confirm_raise_hand),
                getString(R.string.hand_raise_alert_msg)
            )
        else
            ConfirmDialogFragment.create(
                getString(R.string.cancel),
                getString(R.string.ok),
                getString(R.string.confirm_raise_hand),
                getString(R.string.hand_raise_alert_msg)
            )

        dialog.setConfirmListener(object : ConfirmDialogFragment.ConfirmDialogListener {
            override fun onConfirm() {
                dialog.dismiss()
            }
        })
        // The string for exit is used as the fragment tag, not shown text.
        dialog.show(supportFragmentManager, getString(R.string.exit))
    }

    fun postDelayedIfAlive(action: () -> Unit, delay: Long) {
        mainHandler.postDelayed(object : Runnable {
            override fun run() {
                // The check runs at fire time, not post time, because the activity may start
                // finishing during the delay; the action is skipped then.
                if (!isFinishing) action()
                // Removes this runnable from the queue once it has run.
                mainHandler.removeCallbacks(this)
            }
        }, delay)
    }

    /**
     * Sets up the time bar once; later calls do nothing.
     */
    fun setupTimeBarIfNeeded() {
        if (!mLiveSessionViewModel.isTimeBarSetup()) {
            mLiveSessionViewModel.initTimeBar()
        }
    }

    fun showPollPortrait() {
        Logger.d("LiveSessionActivity", "onClick: POLL-PORTRAIT")
        binding?.run {
            layoutPortraitChat?.apply {
                tvLiveSessionChatHeader.setBackgroundResource(0)
                tvLiveSessionCourse.setBackgroundResource(0)
                tvLiveSessionChatPolls.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
            }
        }
        hideKeyboard2()
        binding?.tvPollsTitle?.also { hideView(it) }
    }

    fun startOverlayTimer() {
        // Fires once, three seconds from start; the one-second ticks do nothing. Each call stores
        // a new timer in the field.
        countDownTimer = object : CountDownTimer(3000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                showPlayerControls(false)
            }
        }.start()
    }

    fun showDisconnectDialog() {
        // Showing a fragment after state is saved throws, so the dialog is skipped then.
        if (this.supportFragmentManager.isStateSaved)
            return

        val msg: String = getString(R.string.disconnecting)
        val dialog = DisconnectDialogFragment.newInstance(msg, "")
        // Kept so dismissNewDialogFragment can close it later.
        meetingSession = dialog
        dialog?.show(supportFragmentManager, "LiveSessionActivity")
    }

    fun initTutorSurfaceView() {
        Logger.d("@@@", "initTutorSurfaceView: ")
        binding?.tutorSurfaceView?.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        // Stores the scale type as text so the view model keeps the same mode the view now uses.
        mLiveSessionViewModel.setScaleType("SCALE_ASPECT_FILL")

        if(isTutor)
        {
            // A tutor's own video is mirrored only when the device type is 1.
            if(mLiveSessionViewModel.getDeviceType() == 1)
                binding?.tutorSurfaceView?.setMirror(true)
        }

        // The shared EGL context lets this renderer take frames from the same GL context as the
        // video SDK.
        binding?.tutorSurfaceView?.init(
            SharedEglContext.context,
            null
        )
        mLiveSessionViewModel.setTutorVideoActive(true)

    }


    fun loadSession() {
        // Only learners load a session here; for tutors this does nothing.
        if (!isTutor) {
            lifecycleScope.launch(Dispatchers.Main) {
                mLiveSessionViewModel.loadSession(sessionId, agoraType)
            }
        }
    }

    /**
     * Closes every dialog the activity holds, including the disconnect fragment; fields that are
     * null are skipped.
     */
    fun dismissDialogs() {
        participantAdapter?.dismiss()
        raiseHandDialog?.dismiss()
        alertDialog?.dismiss()
        leaveDialog?.dismiss()
        muteDialog?.dismiss()
        removeParticipantDialog?.dismiss()
        dismissNewDialogFragment()
    }

    fun createErrorDialog(): AlertDialog {
        return DialogUtils.showOkDialog(
            this, R.string.ok, -1,
            {
                // The view model learns the session is closed before the activity finishes; finish
                // is skipped if it is already finishing.
                lifecycleScope.launch(Dispatchers.Main) {
                    mLiveSessionViewModel.onSessionClosed()
                    if (!isFinishing) {
                        finish()
                    }
                }
            },
            {}
        )
    }

    @SuppressLint("ClickableViewAccessibility")
    fun setClickListeners() {
        Logger.d("LiveSessionActivity", "setClickListeners: ")
        binding?.apply {
            // Every listed view sends clicks to this activity's onClick, which tells them apart by
            // id.
            listOf(
                tvLiveSessionChat,
                tvPeople,
                tvSettings,
                tvNewMessageCount,
                ivChatNotifier,
                tvMessageCountNotifier,
                ivPollNotifier,
                tvPollNotifier,
                ivHandRaise,
                tvPolls,
                tvBuyCourse
            ).onEach { it.setOnClickListener(this@LiveSessionActivity) }

            listOf(
                layoutPortraitChat.ivLiveSessionPortraitClose,
                layoutPortraitChat.tvLiveSessionChatHeader,
                layoutPortraitChat.tvLiveSessionChatPolls,
                layoutPortraitChat.tvLiveSessionCourse
            ).onEach { it.setOnClickListener(this@LiveSessionActivity) }

            // A tap on the chat panel background only hides the keyboard.
            layoutPortraitChat.root.setOnClickListener {
                hideKeyboard2()
            }

            listOf(
                layoutControls.ivChatSignifier,
                layoutControls.tvMessageCount,
                layoutControls.ivPollSignifier,
                layoutControls.tvPollSignifier,
                layoutControls.tvWifiQuality,
                layoutControls.ivBackButton,
                layoutControls.tvTotalParticipantCount,
                layoutControls.ivAspectRatio,
                layoutControls.tvAspectRatio,
                layoutControls.ivVideoStatus,
                layoutControls.ivMuteStatus,
                layoutControls.ivNewEndCall,
                layoutControls.ivRotateCamera,
                layoutControls.ivVideoQuality,
                layoutControls.ivSpeaker,
                layoutControls.ivPlayPause,
                layoutControls.ivBack,
                layoutControls.ivForward,
                layoutControls.tvGoLiveTag,
                layoutControls.tvLiveTag,
                layoutControls.ivDots,
                layoutControls.ivShareLiveClass
            ).onEach {
                it.setOnClickListener(this@LiveSessionActivity)
            }

        }

        binding?.layoutOverlay?.overlayButton?.setOnClickListener(this)

        val gestureDetector =
            GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
                override fun onDoubleTap(e: MotionEvent): Boolean {
                    Logger.d("LiveSessionActivity", "onDoubleTap: ${e.action}")
                    // Double tap is handled only when both side and bottom panels are hidden, so
                    // it does not act under an open panel.
                    if (binding?.layoutSidePanel?.visibility == View.GONE
                        && binding?.layoutBottomPanel?.visibility == View.GONE
                    ) {
                        handleDoubleTap()
                    }
                    // Returns true even when ignored, so the double tap is consumed.
                    return true
                }

                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    Logger.d("LiveSessionActivity", "onSingleTapUp: ")
                    handleSingleTap()
                    hideKeyboard2()
                    return super.onSingleTapUp(e)
                }
            })

        // Touches on the overlay go through the gesture detector, whose return value decides
        // whether the event is consumed.
        binding?.touchOverlay?.setOnTouchListener { _, event -> gestureDetector.onTouchEvent(event) }
    }

    fun startPlayback(exoPlayerUrl: String?) {
        Logger.d("LiveSessionActivity", "startPlayback: exoPlayerURL: $exoPlayerUrl")
        // Null or empty URLs are ignored, so the player is never handed an empty source.
        if (exoPlayerUrl.isNullOrEmpty()) return

        lifecycleScope.launch(Dispatchers.Main) {
            liveExoPlayer.playMediaUrl(exoPlayerUrl)
        }
    }

    fun dismissNewDialogFragment() {
        Logger.d("LiveSessionActivity", "dismissNewDialogFragment: ")
        meetingSession?.dismiss()
    }
}
