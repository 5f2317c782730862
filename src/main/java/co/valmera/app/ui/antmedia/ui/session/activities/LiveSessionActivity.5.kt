package co.valmera.app.ui.antmedia.ui.session.activities

import android.os.CountDownTimer
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import b9.LiveSessionViewModel2
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingData
import co.valmera.app.ui.base.BaseActivity
import jc.hide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import co.valmera.app.databinding.ActivityLiveSessionBinding
import mj.Logger
import q8.HandRaiseState
import v8.SessionActionsAdapter
import y8.DialogUtils
import y8.LiveExoPlayer
import y8.LivePlayerListener

// Screen that hosts a live session.
class LiveSessionActivity : BaseActivity(), LivePlayerListener,
    View.OnClickListener, SessionActionsAdapter.ActionListener {

    private var binding: ActivityLiveSessionBinding? = null
    private lateinit var liveSessionViewModel: LiveSessionViewModel2
    private lateinit var liveExoPlayer: LiveExoPlayer
    private var expectedDuration: Long = 0L
    private var connectionStartTime: Long = 0L
    private var isPollClosed = false
    private var isTutor = false
    private var pollCountdownTimer: CountDownTimer? = null
    private var isFullScreen = false
    private var isPlayerRestarting = false
    private var isRecordingStarted = false
    private var pollStartTime = 0L
    private var pollIndex = 0
    private var autoHideTimer: CountDownTimer? = null
    private var isKeyboardVisible = false
    private var entityName: String = ""
    private var batchCode: String = ""
    private var cameraType = -1
    private var isCameraRotating = false
    private var isGridLayout = true

    /**
     * Builds a two-button dialog: the positive button retries, the negative button cancels.
     */
    fun buildFallbackDialog(): AlertDialog {
        return DialogUtils.showTwoButtonDialog(
            context = this,
            positiveButtonRes = R.string.retry,
            negativeButtonRes = R.string.cancel,
            onPositive = {
                lifecycleScope.launch(Dispatchers.Main) {
                    initiateSession()
                }
            },
            onNegative = {
                retryPlayback(0L)
            }
        )
    }

    fun startAutoHideTimer() {
        // A 3000 ms countdown hides the controls when it finishes. Ticks are ignored. Each call
        // replaces the stored reference without cancelling an earlier timer.
        autoHideTimer = object : CountDownTimer(3000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                setControlsVisible(false)
            }
        }.start()
    }

    fun dismissSnackbar() {
        // The restart flag brackets stopPlayback so that player callbacks fired during the stop
        // skip onPlayerStateChanged. The flag is cleared right after the call returns.
        lifecycleScope.launch(Dispatchers.Main, block = {
            isPlayerRestarting = true
            stopPlayback()
            isPlayerRestarting = false
        })
    }

    fun buildHmsEndErrorDialog(): AlertDialog {
        return DialogUtils.showTwoButtonDialog(
            context = this,
            positiveButtonRes = R.string.retry,
            negativeButtonRes = R.string.exit,
            onPositive = {
                lifecycleScope.launch(Dispatchers.Main) {
                    initiateSession()
                }
            },
            onNegative = {
                lifecycleScope.launch(Dispatchers.Main) {
                    finish()
                }
            }
        )
    }

    fun startPollTimer(duration: Long) {
        // isPollClosed is set before the timer starts, not when it finishes.
        pollCountdownTimer = PollTimer(duration, this@LiveSessionActivity).also {
            isPollClosed = true
            it.start()
        }
    }

    fun disposeHlsView() {
        Logger.d("LiveSessionActivity", "disposeHlsView")
        lifecycleScope.launch(Dispatchers.Main) {
            binding?.controlBar?.ivLiveIcon?.visibility = View.GONE
        }
    }

    fun buildHmsErrorDialog(): AlertDialog {
        return DialogUtils.showTwoButtonDialog(
            context = this,
            positiveButtonRes = R.string.retry,
            negativeButtonRes = R.string.exit,
            onPositive = {
                lifecycleScope.launch(Dispatchers.Main) {
                    initiateSession()
                }
            },
            onNegative = {
                lifecycleScope.launch(Dispatchers.Main) {
                    finish()
                }
            }
        )
    }

    /**
     * Sizes the time bar from the player. While the stream is under 60000 ms long and the keyboard
     * is hidden, the bar's length follows the current position, so the thumb sits at the end. For
     * example, at position 42000 ms in a 50000 ms stream the bar runs 0..42000. Otherwise it spans
     * the full duration.
     */
    fun updateTimeBar() {
        val player = liveExoPlayer
        val dvr = binding?.controlBar?.timeBar

        dvr?.let {
            // A stream of 60000 ms or more, or a visible keyboard, always falls through to the
            // full player duration.
            if ((player.getDuration() < 60000) && !isKeyboardVisible) {
                it.setDuration(player.getCurrentPosition())
            } else {
                it.setDuration(player.getDuration())
            }
            it.setPosition(player.getCurrentPosition())
            it.setBufferedPosition(player.getBufferedPosition())
        }
    }

    fun startSeekUpdater() {
        lifecycleScope.launch(Dispatchers.Main) {
            updateTimeBar()
        }
    }

    fun removeSideMenuFragment() {
        Logger.d("LiveSessionActivity", "disposeSideMenu: ")
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        if (fragment != null) {
            supportFragmentManager.beginTransaction().remove(fragment).commit()
            binding?.fragmentContainer?.hide()
        }
    }

    /**
     * The first call goes through doAntMediaTask and clears isGridLayout. Every later call takes
     * the reconnect path instead.
     */
    fun initiateSession() {
        Logger.d("LiveSessionActivity", "initiateSession: ")
        showHmsStatus(getString(R.string.Initiating_the_live_session))
        if (isGridLayout) {
            doAntMediaTask()
            isGridLayout = false
        } else {
            if (!isTutor) {
                // This block runs on a Default-dispatcher scope that is not tied to the activity
                // lifecycle. After 3000 ms it restores a shown poll result, or clears
                // selectedOption, and then checks the network.
                CoroutineScope(Dispatchers.Default).launch {
                    delay(3000)
                    val isPollShown=isPollResultShown
                    // A stored poll result is shown again only while the HMS connection is down
                    // and both a poll and a selected option exist.
                    if (isPollShown && !isHmsConnected) {
                        val poll = createdPoll
                        poll?.let {
                            val selected=selectedOption
                            selected?.let{
                                showPollResult(poll, it)
                            }
                        }
                    } else {
                        selectedOption = null
                    }
                    val networkConnected=liveSessionViewModel.isConnected()
                    if(!networkConnected){
                        showSessionEndError(getString(R.string.network_issue_tutor_end_error))
                    } else{
                        syncSessionState()
                    }
                }
                startSessionWithMessage(getString(R.string.connected))
                hideLiveClassStudentLoader()
                refreshSessionState()
            }
            // The zero-lag path rejoins only when a poll is visible and marks the HMS join status
            // as "1". The other path pauses an active player before rejoining, unless a reconnect
            // is already in progress.
            runAfterDelay( {
                        if (isZeroLagLive()) {
                            if (isPollVisible) {
                                Logger.d("LiveSessionActivity", "observeInternetConnection: rejoining hms session")
                                liveSessionViewModel.setHmsJoinStatus("1")
                                rejoinSession()
                            }
                        } else if (liveSessionViewModel.isPlayerActive()) {
                            // liveExoPlayer is lateinit, so it is checked before use. Pausing
                            // before setPlayerActive(false) keeps the view model flag in step with
                            // the player.
                            if (::liveExoPlayer.isInitialized) {
                                liveExoPlayer.setPaused(true)
                                liveSessionViewModel.setPlayerActive(false)
                            }
                            if (!liveSessionViewModel.isReconnecting()) {
                                rejoinSession()
                            }
                        }
                        syncSessionState()
            }, 0L)
        }

    }

    fun setDefaultParticipantCount() {
        // The count shows 1 of 1 only when HMS is enabled and the user is the tutor.
        if (liveSessionViewModel.isHmsEnabled() && isTutor) {
            Logger.d("LiveSessionActivity", "setDefaultParticipantCountForTutor: inside if")
            binding?.controlBar?.tvParticipantCount?.text = liveSessionViewModel.getParticipantCountText(1, 1)
        }
    }

    fun stopExoplayer() {
        Logger.d("LiveSessionActivity", "stopExoplayer: ")
        if (::liveExoPlayer.isInitialized) {
            // The position and window index are saved before release, because the player can no
            // longer be queried after it is released.
            pollStartTime = liveExoPlayer.getCurrentPosition()
            pollIndex = liveExoPlayer.getCurrentWindowIndex()
            liveExoPlayer.cancelUpdates(lifecycleScope)
            liveExoPlayer.release()
            binding?.playerView?.hide()
        }
        // The existing list is cleared and then replaced with a new empty one. Anything still
        // holding the old list also sees it empty.
        liveSessionViewModel.getMediaItems().clear()
        liveSessionViewModel.setMediaItems(arrayListOf())
        binding?.controlBar?.ivLiveIcon?.hide()
    }

    /**
     * Handles the current Exoplayer state changes.
     * @param playWhenReady the boolean indicating whether the playback will start or not
     * @param playbackState the integer depicting the state of the playback
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // While isPlayerRestarting is set, every state change is ignored. This keeps the stop
        // inside dismissSnackbar from sending an IDLE state that would prepare the player again.
        if (!isPlayerRestarting) {
            when (playbackState) {
                // IDLE prepares the player again on the view model's HLS URL. Any stop that
                // reaches IDLE without the restart flag set will therefore restart playback.
                Player.STATE_IDLE -> {
                    Logger.d("LiveSessionActivity", "onPlayerStateChanged: STATE_IDLE: $playbackState")
                    liveExoPlayer.preparePlayer(
                        lifecycleScope,
                        liveSessionViewModel.getHlsUrl(),
                        true
                    )
                }
                // Playback is stopped on ENDED only when the view model asks for it. Otherwise the
                // player is left ended.
                Player.STATE_ENDED -> {
                    Logger.d("LiveSessionActivity", "onPlayerStateChanged: STATE_ENDED: $playbackState")
                    if (liveSessionViewModel.shouldStopOnPlaybackEnd())
                        stopPlayback()
                }
                Player.STATE_BUFFERING -> {
                    Logger.d("LiveSessionActivity", "onPlayerStateChanged: STATE_BUFFERING: $playbackState")
                }
                // The participant count is reset only for tutors, and only once playback reaches
                // READY.
                Player.STATE_READY -> {
                    Logger.d("LiveSessionActivity", "onPlayerStateChanged: STATE_READY: $playbackState")
                    if (isTutor) {
                        lifecycleScope.launch(Dispatchers.Main) {
                            setDefaultParticipantCount()
                        }
                    }
                }
            }
        }
    }

    fun disposeWebRtcView() {
        Logger.d("LiveSessionActivity", "disposeWebRtcView: ")
        lifecycleScope.launch(Dispatchers.Main) {
            binding?.playerView?.visibility = View.GONE
        }
    }

    fun isHandRaiseActive() =
        liveSessionViewModel.getHandRaiseState().value == HandRaiseState.HR_REQ ||
                liveSessionViewModel.getHandRaiseState().value == HandRaiseState.HR_ACC

    fun updateEndButtonText() {
        val stringResId = if (isTutor) R.string.end_live else R.string.leave
        binding?.controlBar?.tvEndSession?.text = getString(stringResId)
    }

    fun applyCameraTypeState() {
        // Rotation ends only when the camera matching cameraType, 1 for back and 0 for front,
        // reports ready. The value -1 matches neither, so nothing happens.
        if (cameraType == 1) {
            if (liveSessionViewModel.isBackCameraReady()) {
                isCameraRotating = false
                finishCameraRotation()
            }
        } else if (cameraType == 0) {
            if (liveSessionViewModel.isFrontCameraReady()) {
                isCameraRotating = false
                finishCameraRotation()
            }
        }
    }

    fun doAntMediaTask() {
        Logger.d("LiveSessionActivity", "doAntMediaTask: ")
        // Starting is skipped while the view model reports connected or connecting. Setting
        // connecting afterwards blocks a second start until that flag is reset.
        if (!liveSessionViewModel.isConnected() && !liveSessionViewModel.isConnecting()) {
            startAntMediaTask()
            liveSessionViewModel.setConnecting(true)
        }
    }

    /**
     * If the state says to use its stable flag, that flag decides. Otherwise the LiveData value
     * decides. A missing state or value counts as stable.
     */
    fun isConnectionStable(): Boolean {
        return when {
            liveSessionViewModel.getConnectionState()?.useStableFlag == true -> (liveSessionViewModel.getConnectionState()?.isStable == true)
            else -> liveSessionViewModel.getConnectionState()?.isStableLiveData?.value ?: true
        }
    }

    fun applyExistingSession(data: ExistingData) {
        expectedDuration = data.expectedDuration
        // The connection start time is the expected duration plus 300. For example, an expected
        // duration of 3600 gives 3900.
        connectionStartTime = expectedDuration + 300
        // Both flags are true only when the respective value equals 1. Any other value reads as
        // false.
        isFullScreen = data.isWeb() == 1
        isRecordingStarted = data.isSchedule() == 1
        entityName = data.title
        batchCode = data.batchCode
        liveSessionViewModel.setSessionType(data.type)
        liveSessionViewModel.setLocalLogEnabled(data.isLocalLogEnabled())
        // A null stream key leaves the view model's existing key unchanged.
        data.streamKey?.let {
            liveSessionViewModel.setStreamKey(it)
        }
        // The empty default means the title view keeps its current text when the session has no
        // title.
        if (entityName != "") {
            binding?.controlBar?.tvSessionTitle?.let {
                it.text = entityName
            }
        }
    }

  }
