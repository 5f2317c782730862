package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlaybackException
import chat.LiveChatFragment
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.data.model.hms.v3.JoinHmsSessionResponseV3
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.databinding.ActivityLiveSessionBinding
import device.DeviceUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import mj.Logger
import options.SessionOptions
import player.LiveExoPlayer
import player.LivePlayerListener
import services.AppServices
import viewmodel.LiveSessionViewModel2
import jc.ViewUtils

class LiveSessionActivity :
    BaseActivity(),
    LivePlayerListener,
    View.OnClickListener,
    SessionOptions.ActionListener {

    companion object {
        private const val TAG = "LiveSessionActivity"
    }

    private var binding: ActivityLiveSessionBinding? = null

    lateinit var mLiveSessionViewModel: LiveSessionViewModel2
    lateinit var liveExoPlayer: LiveExoPlayer

    private var isTutor = false
    private var periodicIntervalMs = 7000L
    private var currentPage = 1
    private var cameraType = -1


    var paramList = ParamList()

    fun joinHMSSession() {
        Logger.d(
            TAG, "call: joinHMSSession: isTutor: $isTutor"
        )

        if(mLiveSessionViewModel.isV3Session()) {
            mLiveSessionViewModel.getJoinSessionV3Response().observe(this
            ) { joinHMSSessionResponseModel: JoinHmsSessionResponseV3 ->
                onJoinHmsSessionV3(
                    joinHMSSessionResponseModel
                )

                // The student loader stays up until a non-empty HLS url arrives, even after the
                // join response itself is handled.
                if(ViewUtils.isNotEmpty(joinHMSSessionResponseModel.data.hms.hlsUrl)) {
                    hideLiveClassStudentLoader()
                }
            }



        } else {
            mLiveSessionViewModel.getJoinSessionResponse().observe(this
            ) { joinHMSSessionResponseModel: JoinHMSSessionResponseModel? ->
                if (joinHMSSessionResponseModel != null) {
                    onJoinHmsSession(
                        joinHMSSessionResponseModel
                    )
                }

                // The url is read null-safely, so a null response or null data leaves the loader
                // visible.
                if(ViewUtils.isNotEmpty(joinHMSSessionResponseModel?.data?.hlsUrl)) {
                    hideLiveClassStudentLoader()
                }
            }
        }

        // Observers are attached before the join request so a response posted by it is not missed.
        mLiveSessionViewModel.joinHmsSession(
            paramList
        )
    }

    // isMenuVisible: 0 shows the menu controls, 1 hides them
    fun setMenuVisibility(isMenuVisible: Int, withoutLayoutChanges: Boolean) {
        Logger.d(TAG, "setMenuVisibility: $isMenuVisible")

        when (isMenuVisible) {
            0 -> {
                binding?.tvSessionAction?.let(ViewUtils::makeVisible)
                binding?.tvSessionInfo?.let(ViewUtils::makeVisible)
                viewBottomGestureIfNeeded()
                binding?.tvShowControls?.let(ViewUtils::makeGone)
                binding?.surfaceViewRenderer?.let(ViewUtils::makeVisible)
                binding?.controlBar?.apply {
                    ivAspectRatio.let(ViewUtils::makeGone)
                    tvAspectRatio.let(ViewUtils::makeGone)
                    ivVideoQuality.let(ViewUtils::makeGone)
                    ivMuteStatus.let(ViewUtils::makeVisible)
                    ivVideoStatus.let(ViewUtils::makeVisible)
                    tvWifiQuality.let(ViewUtils::makeVisible)
                    tvLiveTag.let(ViewUtils::makeGone)
                    ivDots.let(ViewUtils::makeVisible)
                }
                notifyStudentState(false)
                binding?.tvStatusMessage?.let(ViewUtils::makeGone)
            }
            1 -> {
                Logger.d(TAG, "setMenuVisibility: hiding handraise icons")
                binding?.handRaiseLayout?.visibility = View.GONE
                binding?.controlBar?.ivVideoStatus?.let(ViewUtils::makeGone)
                binding?.controlBar?.ivHandRaise?.let(ViewUtils::makeGone)
                // With withoutLayoutChanges true the stream layout is left as it is, as when
                // called from onRenderedFirstFrame.
                if (withoutLayoutChanges.not()) updateStreamLayout()

                binding?.controlBar?.ivAspectRatio?.let(ViewUtils::makeVisible)
                binding?.controlBar?.tvAspectRatio?.let(ViewUtils::makeInvisible)
                binding?.tvSessionAction?.let(ViewUtils::makeGone)
                binding?.tvSessionInfo?.let(ViewUtils::makeGone)
                binding?.tvShowControls?.let(ViewUtils::makeVisible)
                if (mLiveSessionViewModel.isVideoQualityDisabled().not()) {
                    // Without HLS, or once the stream has started, the live tag shows; otherwise
                    // the student is shown as waiting for the stream.
                    if (mLiveSessionViewModel.isHlsEnabled().not() || mLiveSessionViewModel.isStreamStarted()) {
                        binding?.controlBar?.tvLiveTag?.let(ViewUtils::makeVisible)
                        notifyStudentState(false)
                    } else if (binding?.controlBar != null) {
                        notifyStudentState(true)
                        hideEmptyStreamViewIfNeeded()
                    }
                } else {
                    binding?.controlBar?.apply {
                        ivVideoQuality.let(ViewUtils::makeGone)
                        tvLiveTag.let(ViewUtils::makeVisible)
                    }
                }
                hideMicStatus()
                binding?.controlBar?.tvWifiQuality?.let(ViewUtils::makeInvisible)
                // Tablets hide the dots menu when the controls are collapsed.
                if (DeviceUtils.isTablet(resources))
                    binding?.controlBar?.ivDots?.let(ViewUtils::makeGone)
            }
        }

        // For HMS sessions these final settings override both branches above: the action only
        // shows for a tutor, and info and show-controls stay hidden.
        if (mLiveSessionViewModel.isHmsSession().not()) return
        if (isTutor) binding?.tvSessionAction?.let(ViewUtils::makeVisible)
        else binding?.tvSessionAction?.let(ViewUtils::makeGone)
        binding?.tvSessionInfo?.let(ViewUtils::makeGone)
        binding?.tvShowControls?.let(ViewUtils::makeGone)
    }


    fun showPermissionDeniedMessage() {
        val message = getString(R.string.enable_permissions_from_settings)
        showToast(message, Toast.LENGTH_SHORT)
        // The activity closes after the toast, since the session cannot go on without the
        // permissions.
        finishActivity()
    }


    override fun onRenderedFirstFrame() {
        Logger.d(TAG, "initExoPlayer: onRenderedFirstFrame: ")
        binding?.tvLoadingMessage?.let(ViewUtils::makeGone)
        binding?.loaderView?.visibility = View.GONE
        binding?.placeholderView?.visibility = View.GONE
        hidePlayerLoader()
        showVideoControls()
        // Passes true so reaching the first frame collapses the menu without re-laying out the
        // stream.
        setMenuVisibility(1, true)
    }

    fun showMessage(tag: String, watermarkType: Int?) {
        // Toasts go through the main dispatcher so these methods can be called from any thread.
        lifecycleScope.launch(Dispatchers.Main) {
            // A null watermarkType falls back to a short toast.
            Toast.makeText(this@LiveSessionActivity, tag, watermarkType ?: Toast.LENGTH_SHORT).show()
        }
    }

    fun showToast(message: String, duration: Int) {
        lifecycleScope.launch(Dispatchers.Main) {
            Toast.makeText(this@LiveSessionActivity, message, duration).show()
        }
    }

    // Acts on every 5-second mark of "mm:ss", skipping whole minutes
    fun monitorSessionMinutes(sessionTime: String) {
        // A string without a colon or with non-numeric parts throws here and is only logged, so a
        // malformed time never triggers a check.
        try {
            val sTime = sessionTime.split(":")
            val mins = sTime[0].trim().toInt()
            val secs = sTime[1].trim().toInt()
            val totalSecs = mins.times(60).plus(secs)

            // Only marks whose total seconds is a multiple of 5 pass, and secs == 0 drops whole
            // minutes, so "02:00" is skipped while "02:05" (totalSecs 125) passes.
            if (secs == 0 || totalSecs % 5 != 0) return
            // A time string can repeat at the same second, so the last handled total is stored and
            // the same mark never triggers the warning twice.
            if (mLiveSessionViewModel.getLastMonitoredTime() == totalSecs) return

            mLiveSessionViewModel.setLastMonitoredTime(totalSecs)
            // A peer list of one or fewer counts as no attendees, which treats a list holding only
            // the local peer as empty.
            if (AppServices.getInstance().getPeerList().size <= 1) {
                Logger.d(TAG, "monitorSessionPeriodically: no-attendees")
                showNoAttendeesWarning()
            }

        } catch (e: Exception) {
            Logger.e(TAG, "monitorSessionPeriodically: ERROR: ${e.message}")
        }
    }

    fun monitorSessionSeconds(sessionTime: String) {
        try {
            // Expects "hh:mm:ss"; the seconds field sits at index 2, so a two-part "mm:ss" string
            // throws and is only logged.
            val sTime = sessionTime.split(":")
            val secs = sTime[2].trim().toInt()

            if (secs % 5 != 0) return
            // Compares against the same stored value monitorSessionMinutes writes, though here it
            // holds total seconds and this side compares only the seconds field.
            if (mLiveSessionViewModel.getLastMonitoredTime() == secs) return

            binding?.controlBar?.root?.let(ViewUtils::makeGone)

        } catch (e: Exception) {
            Logger.e(TAG, "monitorSessionPeriodically: ERROR: ${e.message}")
        }
    }

    fun setMuteStatus(isMuted: Boolean) {
        if (mLiveSessionViewModel.isSessionLive()) {
            Logger.d(TAG, "setMuteStatus onClick: MUTE STATUS $isMuted")
            if (isTutor) {
                if (mLiveSessionViewModel.isHmsSession()) AppServices.getInstance().muteAudio(isMuted)
                else mLiveSessionViewModel.updateTutorMuteStatus(isMuted)
            } else postStudentAudioStatus(mLiveSessionViewModel.isStudentAudioMuted())
        }
    }

    fun setMicIconVisible(showMicIcon: Boolean) {
        // The flag hides the icon when true, the reverse of its name.
        if (showMicIcon) binding?.ivMic?.let(ViewUtils::makeGone)
        else binding?.ivMic?.let(ViewUtils::makeVisible)
    }

    fun setCameraIconVisible(showCameraIcon: Boolean) {
        if (showCameraIcon) {
            // Showing the camera refreshes the session state; hiding it does not.
            binding?.ivCamera?.let(ViewUtils::makeGone)
            refreshSessionState()
        } else binding?.ivCamera?.let(ViewUtils::makeVisible)
    }

    override fun onPlayerError(error: PlaybackException) {
        // Only ExoPlaybackException carries a type to branch on, so any other PlaybackException is
        // ignored.
        if (error !is ExoPlaybackException) return

        when (error.type) {
            ExoPlaybackException.TYPE_SOURCE -> {
                Logger.e(
                    TAG,
                    "onPlayerError: TYPE_SOURCE: ${error.sourceException.message}"
                )
                // A source error retries only while retry is enabled and the session is live;
                // otherwise playback stays stopped.
                if (mLiveSessionViewModel.isPlayerRetryEnabled() && mLiveSessionViewModel.isSessionLive()) {
                    liveExoPlayer.initPlayer(lifecycleScope, mLiveSessionViewModel.isHlsEnabled(), true)
                }
            }

            ExoPlaybackException.TYPE_RENDERER -> {
                Logger.e(
                    TAG,
                    "onPlayerError: TYPE_RENDERER: ${error.rendererException.message}"
                )
                // Waits 2 seconds before restarting, and skips the restart if a retry is already
                // running or the session has ended meanwhile.
                runDelayed({
                    if (isPlayerRetrying.not() && isSessionEnded.not()) {
                        isRendererRecovering = true
                        restartPlayer()
                    }
                }, 2000L)
            }

            ExoPlaybackException.TYPE_UNEXPECTED -> {
                Logger.e(
                    TAG,
                    "onPlayerError: TYPE_UNEXPECTED: ${error.unexpectedException.message}"
                )
            }

            ExoPlaybackException.TYPE_REMOTE -> {
                Logger.e(
                    TAG,
                    "onPlayerError: TYPE_REMOTE: ${error.message}"
                )
            }
        }
    }

    private fun getChatFragment(): LiveChatFragment = chatFragmentLazy.value
    /**
     * The fragment is created once on first use, so every check sees the same instance.
     */
    private val chatFragmentLazy = lazy { LiveChatFragment() }

    fun observeChatCount() {
        Logger.d(TAG, "observeChatCount: ")
        AppServices.getInstance().getChatCount().observe(
            this
        ) { messageCount ->
            if (messageCount > 0) {
                // While chat is open, new messages reset the count instead of showing a badge.
                if (getChatFragment().isVisible.not()) {
                    binding?.tvChatCount?.let(ViewUtils::makeVisible)
                    // Counts above 99 show as "99+" to fit the badge.
                    if (messageCount > 99) {
                        binding?.tvChatCount?.text = "99+"
                        setChatCountText("99+")
                    } else {
                        binding?.tvChatCount?.text = messageCount.toString()
                        setChatCountText(messageCount.toString())
                    }
                } else AppServices.getInstance().resetChatCount()

            } else {
                // A count of zero or less still sets the text, then hides the badge and marks it
                // cleared.
                if (messageCount > 99) binding?.tvChatCount?.text = "99+"
                else binding?.tvChatCount?.text = messageCount.toString()
                binding?.tvChatCount?.let(ViewUtils::makeGone)
                isChatCountCleared = true
            }
        }
    }


}
