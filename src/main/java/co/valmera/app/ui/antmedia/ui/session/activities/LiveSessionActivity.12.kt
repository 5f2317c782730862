package co.valmera.app.ui.antmedia.ui.session.activities

import adapter.ActionAdapter.ActionListener
import analytics.AnalyticsTracker
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.databinding.ActivityLiveSessionBinding
import extensions.hide
import extensions.show
import javax.inject.Inject
import org.webrtc.RendererCommon
import player.LiveExoPlayer
import player.LivePlayerListener
import schedulers.SchedulerProvider
import session.SessionEvent
import stats.CallStats
import stats.NetworkQuality
import mj.CollectionUtils
import mj.Logger
import viewmodel.LiveSessionViewModel2

class LiveSessionActivity : BaseActivity(), LivePlayerListener, View.OnClickListener, ActionListener {

    private val TAG = "LiveSessionActivity"

    var expectedDuration: Long = 0L
    var isRemoteMuted = false
    lateinit var liveExoPlayer: LiveExoPlayer
    var isTutor: Boolean = false

    var binding: ActivityLiveSessionBinding? = null

    lateinit var mLiveSessionViewModel: LiveSessionViewModel2

    val callStatsDelegate: CallStats by lazy { CallStats() }
    val networkQualityDelegate: NetworkQuality by lazy { NetworkQuality() }

    var currentPage: Int = 1

    @Inject
    lateinit var schedulerProvider: SchedulerProvider

    fun setWebRtcScalingType() {
        Logger.d(TAG, "setWebRtcScalingType: current scaling: ${mLiveSessionViewModel.getScalingType()}")
        // Pins the video container to the full width and height of videoParent and clears other
        // edge constraints; -1 unsets a ConstraintLayout constraint.
        binding?.videoContainer?.apply {
            layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
                // Throws if the binding or videoParent is null, so this must only run after the
                // layout is inflated.
                startToStart = binding?.videoParent?.id!!
                endToEnd = binding?.videoParent?.id!!
                topToTop = -1
                bottomToBottom = -1
                endToStart = -1
                height = ConstraintLayout.LayoutParams.MATCH_PARENT
                width = ConstraintLayout.LayoutParams.MATCH_PARENT
            }
        }
        // Toggles between fit and fill. Any other stored scaling type matches neither branch and
        // leaves the scaling unchanged.
        if (mLiveSessionViewModel.getScalingType() == RendererCommon.ScalingType.SCALE_ASPECT_FIT.name) {
            mLiveSessionViewModel.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL.name)
            binding?.liveVideoView?.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            Logger.d(
                TAG,
                "setWebRtcScalingType: now set to: ${mLiveSessionViewModel.getScalingType()}"
            )
            binding?.liveVideoView?.requestLayout()
        } else if (mLiveSessionViewModel.getScalingType() == RendererCommon.ScalingType.SCALE_ASPECT_FILL.name) {
            mLiveSessionViewModel.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT.name)
            binding?.liveVideoView?.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            Logger.d(
                TAG,
                "setWebRtcScalingType: now set to: ${mLiveSessionViewModel.getScalingType()}"
            )
            binding?.liveVideoView?.requestLayout()
        }
    }

    fun initViews() {
        Logger.d(TAG, "initViews: ")
        setupSeekBar()
        setVideoRoundCorners(true)
    }

    fun onSessionTimerTick(secondsLeft: Long) {

        // Shows or hides the timer five seconds after the countdown starts; e.g. expectedDuration
        // 3600 gives a check at 3595. Only page 1 shows it, so other pages keep it hidden.
        val secondsLeftCaps5Aside = expectedDuration - 5
        if (secondsLeft == secondsLeftCaps5Aside) {
            if (currentPage != 1) {
                binding?.layoutControls?.tvSessionTimer?.visibility = View.GONE
            } else {
                binding?.layoutControls?.tvSessionTimer?.visibility = View.VISIBLE
            }
        } else if (secondsLeft == 300L) {
            // will end in 5 mins
            binding?.layoutControls?.tvSessionTimer?.visibility = View.GONE
            showSnackbar(
                getString(R.string.live_class_end),
                5000,
                SessionEvent.SESSION_TIMER_UPDATE.ordinal
            )
        } else if (secondsLeft == 295L) {
            // Five seconds after the warning snackbar appears, restores the timer on page 1 only,
            // mirroring the check at the start of the session.
            if (currentPage != 1) {
                binding?.layoutControls?.tvSessionTimer?.visibility = View.GONE
            } else {
                binding?.layoutControls?.tvSessionTimer?.visibility = View.VISIBLE
            }
        } else if (secondsLeft == 0L) {
            // Marks the session as exceeded before any UI work, so the flag is set even if the
            // dialog or delayed finish throws.
            binding?.layoutControls?.tvSessionTimer?.visibility = View.GONE
            mLiveSessionViewModel.setSessionTimeExceeded(true)
            try {
                // When the remote side is muted this activity may be in the background, so it is
                // brought back to the front without a new instance before the dialog is shown.
                if (isRemoteMuted) {
                    val intent = Intent(this, LiveSessionActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    startActivity(intent)
                }

                showTimeExceededDialog()
                // Leaves six seconds for the time-exceeded dialog to be read, then switches audio
                // back to the speaker and ends the session.
                runDelayed({
                    setSpeakerMode(true)
                    finishSession()
                }, 6000L)
            } catch (ex: Exception) {
                // Any failure while ending the session is logged and swallowed, so the timer tick
                // never crashes the activity.
                CollectionUtils.w(ex)
            }
        }
    }

    fun observeParticipantCount() {
        Logger.d(TAG, "observeParticipantCount: ")
        mLiveSessionViewModel.getParticipantCount().observe(this, { broadcastCount ->
            Logger.d(TAG, "observeParticipantCount: $broadcastCount")
            // The count is applied two seconds after each change; rapid changes each schedule
            // their own delayed update.
            runDelayed(UpdateCountdownAction(this, broadcastCount), 2000L)
        })
    }

    fun observeNetworkChange() {
        Logger.d(TAG, "observeNetworkChange: ")
        // Reacts only to loss of network; regaining it is not handled here, and the connection
        // flags stay false until something else resets them.
        mLiveSessionViewModel.getConnectionHandler()?.networkAvailable?.observe(this) { networkConnected ->
            if (!networkConnected) {
                // Both the observable state and the plain flag are cleared, so observers and
                // direct readers agree the connection is down.
                mLiveSessionViewModel.getConnectionHandler()?.connectionState?.postValue(false)
                mLiveSessionViewModel.getConnectionHandler()?.isConnected = false
                // Zero-lag sessions keep the poll visible and use their own network-lost flag;
                // other sessions set the general one.
                if (isZeroLagLive()) {
                    setPollVisible(true)
                    mLiveSessionViewModel.setNetworkLostZeroLag(true)
                } else {
                    mLiveSessionViewModel.setNetworkLost(true)
                }
                onNetworkDisconnected()
            }
        }
    }

    fun observeStats() {
        Logger.d(TAG, "observeStats: ")
        // Tutors and WebRTC playback read stats from the view model; other viewers from the player
        if (isTutor) {
            mLiveSessionViewModel.observeWebRtcStats()
        } else if (mLiveSessionViewModel.isWebRtcStream() || mLiveSessionViewModel.isLowLatencyStream()) {
            mLiveSessionViewModel.observeWebRtcStats()
        } else {
            mLiveSessionViewModel.observePlayerStats(liveExoPlayer)
        }
    }

    fun setVideoRoundCorners(value: Boolean) {
        Logger.d(TAG, "setVideoRoundCorners: ")
        findViewById<FrameLayout>(R.id.flSnackbarParent).clipToOutline = value
    }

    fun setStatusText(text: String) {
        binding?.layoutMuteStatus?.tvMuteStatus?.text = text
    }

    fun setVolumeControl() {
        Logger.d(TAG, "setVolumeControl: ")
        // The root view's tag holds whether the volume control is shown; a missing tag counts as
        // hidden, so the first call shows it.
        val isSeekbarVisible: Boolean = binding?.layoutVolumeControl?.root?.tag == true
        if (isSeekbarVisible) {
            binding?.layoutVolumeControl?.root?.tag = false
            binding?.layoutVolumeControl?.root?.hide()
        } else {
            binding?.layoutVolumeControl?.root?.tag = true
            binding?.layoutVolumeControl?.root?.show()
        }
    }

    fun updateMicState(isActive: Boolean) {
        // Only tutors update the control icon, toast, status text, analytics and view-model state;
        // every user gets the mic-off indicator below.
        if (isTutor) {
            if (isActive) {
                binding?.layoutControls?.ivMic?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_new_mic, theme))
                showMessage(getString(R.string.mic_enabled), R.drawable.ic_new_microphone_toast_on)
            } else {
                binding?.layoutControls?.ivMic?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_new_mic_off, theme))
                showMessage(
                    getString(R.string.mic_disabled),
                    R.drawable.ic_new_microphone_toast_off
                )
            }
            // The status text is rebuilt from the current camera state so it reflects both mic and
            // camera.
            setStatusText(getMuteStatusMessage(mLiveSessionViewModel.getTutorMediaState().cam, true))
            AnalyticsTracker.setMicEnabled(isActive)
            mLiveSessionViewModel.setMicEnabled(isActive)
        }

        if (isActive) {
            binding?.ivMicOff?.hide()
        } else {
            binding?.ivMicOff?.show()
        }
    }

    fun updateVideoState(isCamOn: Boolean) {
        // Only tutors update the icon, toast, status overlay and analytics; everyone gets the
        // video-off indicator below.
        if (isTutor) {
            if (isCamOn) {
                binding?.layoutControls?.ivVideo?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_new_video, theme))
                showMessage(getString(R.string.video_resumed), R.drawable.ic_new_video_on)
                binding?.layoutMuteStatus?.root?.hide()
            }
            else {
                binding?.layoutControls?.ivVideo?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_new_video_of, theme))
                showMessage(getString(R.string.video_paused), R.drawable.ic_new_video_off)
            }

            setStatusText(getMuteStatusMessage(isCamOn, true))
            Log.i(TAG, "2");
            // The audio/video status is shown exactly when the camera is off.
            handleTutorAudioVideoStatusVisibility(!isCamOn)
            AnalyticsTracker.setCamEnabled(isCamOn)
        }

        if (isCamOn) {
            binding?.ivVideoOff?.hide()
        } else {
            binding?.ivVideoOff?.show()
        }
    }

}
