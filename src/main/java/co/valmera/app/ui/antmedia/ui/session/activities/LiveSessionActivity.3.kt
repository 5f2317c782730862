package co.valmera.app.ui.antmedia.ui.session.activities

import actions.SessionActions
import android.view.View
import androidx.lifecycle.lifecycleScope
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import dialogs.AlertDialog2
import handraise.HandRaiseState.HR_NONE
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import listeners.LivePlayerListener
import mj.Logger
import models.SessionEvent
import jc.ViewUtils
import viewmodel.LiveSessionViewModel2

class LiveSessionActivity : BaseActivity(), LivePlayerListener, View.OnClickListener, SessionActions.ActionListener {
    var dialog: AlertDialog2? = null
    var isAudioMuted = false
    lateinit var mLiveSessionViewModel: LiveSessionViewModel2
    var isPlayerRestarting = false
    var exoPlayerURL = ""
    var lastSelectedIndex = -1

    // Observers
    fun observeViewModel() {
        // Observe HMS errors inside a coroutine
        mLiveSessionViewModel.hmsErrors().observe(this@LiveSessionActivity) { error ->
            lifecycleScope.launch(Dispatchers.Main) {
                SessionStateCoroutine(error)
            }
        }

        // Observe room joined event
        mLiveSessionViewModel.roomJoined().observe(this@LiveSessionActivity) { roomModel ->
            if (isZeroLagLive()) {
                // Inside this branch isZeroLagLive() is already true, so this test reduces to
                // !isPollVisible and the host check below can never pass; CallStartSession() runs
                // unless the poll is hidden and the user did not join as tutor.
                if (!isZeroLagLive() || !isPollVisible) {
                    if (!isZeroLagLive() && mLiveSessionViewModel.isHostSession()) {
                        CallStartSession()
                    } else if (!mLiveSessionViewModel.isJoinedAsTutor()) {
                        setTutorVideoTrack(roomModel.roomId)
                    } else {
                        CallStartSession()
                    }
                } else {
                    CallStartSession()
                }
                // Poll state is cleared after every zero-lag room join, whichever start path ran
                // above.
                isPollVisible = false
                mLiveSessionViewModel.isPollEnabled = false
                bottomPollSheet()
            } else {
                if (mLiveSessionViewModel.isTimerRunning) {
                    updateTimer()
                    // A zero delay still posts the timer start to run after the current observer
                    // callback returns, so updateTimer() is applied first.
                    runDelayed({
                        CurrentSessionTimer().start()
                    }, 0L)
                }
            }
        }

        // Observe stream URL from the HMS response, falling back to the second value of the pair
        mLiveSessionViewModel.streamUrl().observe(this@LiveSessionActivity) { liveUrl ->
            val streamUrl = liveUrl?.first?.data ?: liveUrl?.second
            // Either value can be missing; when the first pair value yields nothing usable, the
            // second value is shown instead, so showPlayer may receive null when both are absent.
            if (ViewUtils.isNotEmpty(streamUrl)) {
                showPlayer(streamUrl)
            } else {
                showPlayer(liveUrl?.second)
            }
        }

        // Observe room updates
        mLiveSessionViewModel.roomUpdated().observe(this@LiveSessionActivity) { roomUpdateModel ->
            val roomId = getRoomId()
            // Acts only while no room id is known and an HLS URL is present, so a repeated update
            // carries on only while getRoomId() stays empty.
            if (roomId.isNullOrEmpty() && roomUpdateModel.hlsUrlFromHMS != null) {
                Logger.d("LiveSessionActivity", "onRoomUpdatedModel Observe CallStartSession")
                // Launched, not awaited: the publish or bottom-sheet steps below run before this
                // coroutine executes.
                lifecycleScope.launch(Dispatchers.Main) { CallStartSessionCoroutine() }
                if (!isZeroLagLive()) {
                    if (!mLiveSessionViewModel.isSessionEnded()) {
                        // If publishing throws, playback falls back to the HLS URL directly
                        // instead of leaving the update unhandled.
                        try {
                            mLiveSessionViewModel.publishStream(
                                lastSelectedIndex.toString(),
                                roomUpdateModel.hlsUrlFromHMS.toString()
                            )
                        } catch (e: Exception) {
                            showPlayer(roomUpdateModel.hlsUrlFromHMS)
                        }
                    } else {
                        // An ended session is still marked live so the bottom sheet can be
                        // prepared from that state.
                        mLiveSessionViewModel.isStreamLive = true
                        isBottomSheetUIReady()
                    }
                    endLifeCycle()
                }
            }
        }

        // Observe live session messages
        mLiveSessionViewModel.sessionMessages().observe(this@LiveSessionActivity) { message ->
            applyMessageAction(message.model)
        }

        // Observe ice events
        mLiveSessionViewModel.iceEvents().observe(this@LiveSessionActivity) { iceState ->
            applyIceTransportPolicy(iceState.type, iceState.payload)
        }

        // Reset hand raise, session and loading state
        mLiveSessionViewModel.reconnectState().observe(this@LiveSessionActivity) {
            // On reconnect the hand-raise and active-session state are reset whether or not the
            // session ended, and loading is cleared on both paths.
            mLiveSessionViewModel.handRaiseState = HR_NONE
            mLiveSessionViewModel.isActiveSession = false
            if (!mLiveSessionViewModel.isSessionEnded()) {
                // Clearing the tutor video source lets it be set again once the session resumes.
                mLiveSessionViewModel.tutorVideoSource = null
                updateTimer()
            } else {
                isBottomSheetUIReady()
            }
            mLiveSessionViewModel.setLoading(false)
            mLiveSessionViewModel.progressVisibility().postValue(false)
        }

        // Observe reconnection event
        mLiveSessionViewModel.reconnectedEvent().observe(this@LiveSessionActivity) {
            Logger.d("LiveSessionActivity", "onReconnected: ")
            sessionDisconnected()
            restoreSessionViews()
            // Dismiss the no-internet snackbar
            if (snackbar?.isShown == true && lastMessage == getString(R.string.no_internet_error)) {
                snackbar?.dismiss()
            }
            if (isZeroLagLive()) {
                mLiveSessionViewModel.apply {
                    // Zero-lag sessions take cam and mic flags from the session state after
                    // reconnecting, so local toggles made while offline do not persist.
                    isCamEnabled = sessionState().cam
                    isMicEnabled = sessionState().mic
                }
            }
        }

        // Observe session start event
        mLiveSessionViewModel.sessionStarts().observe(this@LiveSessionActivity) {
            lifecycleScope.launch(Dispatchers.Main) {
                SessionStartCoroutine()
            }
        }

        // Observe session events
        mLiveSessionViewModel.sessionEvents().observe(this@LiveSessionActivity) { sessionEvent ->
            when (sessionEvent) {
                SessionEvent.ConnectedEvent -> {
                    if (mLiveSessionViewModel.isScreenSharing()) {
                        // Connected and disconnected handle screen sharing the same way: the sink
                        // is attached to the renderer, then the renderer is released.
                        getLayoutBinding()?.videoRenderer?.let { surfaceViewRenderer ->
                            mLiveSessionViewModel.rendererSink()?.attach(surfaceViewRenderer)
                        }
                        getLayoutBinding()?.videoRenderer?.release()
                    }

                    showVideoViews()
                }

                SessionEvent.DisconnectedEvent -> {
                    if (mLiveSessionViewModel.isScreenSharing()) {
                        getLayoutBinding()?.videoRenderer?.let { surfaceViewRenderer ->
                            mLiveSessionViewModel.rendererSink()?.attach(surfaceViewRenderer)
                        }
                        getLayoutBinding()?.videoRenderer?.release()
                    }

                    showVideoViews()
                }

                SessionEvent.StartingSoonEvent -> {
                    showMessage(getString(R.string.your_live_session_is_starting_soon))
                }

                SessionEvent.EndedEvent -> {
                    showVideoViews()
                }

                SessionEvent.ErrorEvent -> {
                    showVideoViews()
                }

                is SessionEvent.MetaDataEvent -> {
                    mLiveSessionViewModel.updateMetaData(sessionEvent.value)
                    checkHandRaise(sessionEvent.value)
                }

                is SessionEvent.TutorEvent -> {
                    if (!isZeroLagLive()) {
                        // Tutor hand-raise updates are applied only outside zero-lag sessions; in
                        // zero-lag the value comes through checkHandRaise on metadata events.
                        mLiveSessionViewModel.handRaiseState = sessionEvent.value
                    }
                }

                is SessionEvent.ClosedEvent -> {
                    // Handle session-closed event
                    lifecycleScope.launch(Dispatchers.Main) { CloseSessionCoroutine() }
                }
                else -> {
                }
            }
        }
    }

    // Restart Exo Player
    fun restartExoPlayer() {
        Logger.d("LiveSessionActivity", "restartExoPlayer: exoPlayerURL: $exoPlayerURL")
        // The player is destroyed before it is rebuilt, so the two never exist together.
        destExoPlayer()
        initExoPlayer()

        // Flags are reset only after the new player exists; isPlayerRestarting stays true for the
        // whole restart.
        isAudioMuted = false
        isPlayerRestarting = false
    }

    fun showTimeExceededDialog() {
        val dialogMessage = getString(R.string.time_exceed_warning)
        val dialogTitle = getString(R.string.live_class_ended)
        val buttonPositive = getString(R.string.end_session)
        val listener = object : AlertDialog2.ConfirmDialogListener {
            override fun onDialogActionDone(action: Int) {
                // Only the positive action closes the dialog, and cancel does nothing, so with
                // cancelling and outside touches disabled the end-session button is the only way
                // out.
                dialog?.dismiss()
            }

            override fun onDialogActionCancel(action: Int) {
            }
        }
        dialog = AlertDialog2(
            this@LiveSessionActivity,
            1,
            R.drawable.ic_timeelapse_dialog,
            dialogMessage,
            dialogTitle,
            buttonPositive,
            listener,
            false,
            ""
        )
        dialog?.apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            // The dialog field is replaced on every call, so this check sees a new instance each
            // time and does not stop earlier dialogs from staying open.
            if (!isShowing) {
                show()
            }
        }
    }

}
