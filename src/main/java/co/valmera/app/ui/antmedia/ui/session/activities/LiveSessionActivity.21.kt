package co.valmera.app.ui.antmedia.ui.session.activities

import android.annotation.SuppressLint
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import analytics.AnalyticsTracker
import co.valmera.app.ui.base.BaseActivity
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import co.valmera.app.databinding.ActivityLiveSessionBinding
import dialog.ActionDialog.ActionListener
import dialog.DisconnectDialogFragment
import extensions.gone
import extensions.isEnabled
import extensions.isTrue
import extensions.orFalse
import extensions.toVisibility
import extensions.visible
import helpers.DeviceUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.HandRaiseStatus
import player.LiveExoPlayer
import player.LivePlayerListener
import utils.AppConstants
import mj.Logger
import viewmodel.LiveSessionViewModel

class LiveSessionActivity : BaseActivity(), LivePlayerListener, View.OnClickListener,
    ActionListener {

    private lateinit var liveExoPlayer: LiveExoPlayer

    private var binding: ActivityLiveSessionBinding? = null
    var snackbar3: Snackbar? = null

    private lateinit var mLiveSessionViewModel: LiveSessionViewModel


    private var countDownTimer: CountDownTimer? = null

    private var sessionId: Int = -1

    private var messageList = mutableListOf<String>()
    private var isPollVisible: Boolean = false


    fun showHmsStatus(it: String) {
        Logger.d("LiveSessionActivity", "showHmsStatus: $it")
        // Runs through runWithDelay with a zero delay, so the status is applied only if the
        // session has not ended by the time the block runs.
        runWithDelay({
            if (!mLiveSessionViewModel.isSessionEnded()) {
                binding?.tvHmsStatus?.text = it
                binding?.tvHmsStatus?.gone()
                binding?.llHmsStatus?.gone()

                // Students get an empty call-to-action string; only tutors see the chat prompt.
                val endLiveSessionCta = if (isTutor)
                    getString(co.valmera.app.R.string.interact_with_your_students_live_in_the_chat)
                else ""

                if (isTutor) {
                    try {
                        // One DisconnectDialogFragment is reused for a tutor: the first status
                        // creates and shows it, later statuses only update its message.
                        if (meetingSession == null) {
                            meetingSession = DisconnectDialogFragment.newInstance(it, endLiveSessionCta)
                            meetingSession?.show(supportFragmentManager, "LiveSessionActivity")
                        } else {
                            meetingSession?.updateMessage(it, endLiveSessionCta)
                        }
                    } catch (e: Exception) {

                    }
                } else {
                    binding?.layoutStudentStatus?.root?.visible()
                    binding?.layoutStudentStatus?.tvStatus?.text = it

                    binding?.layoutStudentStatus?.let { viewItem ->
                        Glide.with(this@LiveSessionActivity).load(getDataManager().getProfileImageUrl())
                            .into(viewItem.ivTutorImage)
                    }
                }
            }
        }, 0L)
    }

    fun handleTutorAudioVideoStatusVisibility(visibility: Boolean) {
        Log.i("LiveSessionActivity", "handleTutorAudioVideoStatusVisibility: ${mLiveSessionViewModel.isTutorAudioVideoEnabled()}")
        when {
            visibility -> {
                if (mLiveSessionViewModel.isTutorAudioVideoEnabled()) binding?.layoutTutorAvStatus?.root?.gone()
                else {
                    binding?.layoutTutorAvStatus?.root?.visible()
                    binding?.layoutTutorAvStatus?.let {
                        Glide.with(this).load(getDataManager().getProfileImageUrl()).into(it.ivTutor)
                    }
                }
            }
            else -> binding?.layoutTutorAvStatus?.root?.gone()
        }
    }

    fun syncCameraAndMic() {
        hideReconnectingView()
        // The snackbar is dismissed only when it is still showing the no-internet message, so
        // other messages stay up after reconnecting.
        if (snackbar3?.isShown == true && lastMessage == getString(co.valmera.app.R.string.no_internet_error)) {
            snackbar3?.dismiss()
        }
        // Cam and mic are reapplied from the stored media settings so the view model state matches
        // what the user had chosen before the reconnect.
        mLiveSessionViewModel.updateCam(mLiveSessionViewModel.getMediaSettings().cam)
        mLiveSessionViewModel.updateMic(mLiveSessionViewModel.getMediaSettings().mic)
        // Flips the tracked media-toggled flag on every sync.
        AnalyticsTracker.setMediaToggled(!AnalyticsTracker.isMediaToggled())
    }

    private var isFullScreen = false
    fun bindTopBanner(id: Int, text: String) {
        binding?.topBanner?.root?.visible()
        binding?.topBanner?.tvBannerMessage?.text = text
        binding?.topBanner?.ivBannerImage?.let {
            Glide.with(this@LiveSessionActivity).load(getDataManager().getProfileImageUrl()).into(it)
        }
        binding?.topBanner?.ivBannerClose?.setOnClickListener { onCloseClick(it) }

        // For students with the service on and a multiple-course entity, the banner action is
        // hidden when the organization has the service enabled on courses; in every other case it
        // keeps its current visibility.
        if (mLiveSessionViewModel.isStudent() && mLiveSessionViewModel.getMmServiceStatus().isTrue()) {
            if (mLiveSessionViewModel.getEntityType() == AppConstants.EntityType.MULTIPLE_COURSE.value) {
                if (mLiveSessionViewModel.getOrganizationDetails()?.mmServiceEnabledOnCourses.isEnabled()) {
                    binding?.topBanner?.tvBannerAction?.gone()
                }
            }
        }

        binding?.topBanner?.tvBannerAction?.setOnClickListener { onTabClick(id, it) }
    }

    fun setChatVisibility(it: Boolean) {
        if (it) {
            binding?.layoutControls?.ivChatSignifier?.gone()
            binding?.layoutControls?.tvMessageCount?.gone()
        }
        // The chat preview views are hidden whatever the flag is; the flag only controls whether
        // the bottom-bar chat signifier and count are hidden as well.
        binding?.ivChatMessage?.gone()
        binding?.tvLatestMessage?.gone()
    }

    private var lastMessage = ""

    fun onStartSessionResponse() {
        Logger.d("LiveSessionActivity", "onStartSessionResponse: ")
        // The connected message, hiding of the status views and the loader are done only on the
        // first start; repeated responses only refresh the session flags below.
        if (!mLiveSessionViewModel.isSessionAlreadyStarted()) {
            binding?.llHmsStatus?.visibility = View.GONE
            binding?.tvHmsStatus?.visibility = View.GONE
            dismissStatusDialog()
            startSessionWithMessage(getString(co.valmera.app.R.string.connected))
            hideLiveClassStudentLoader()
        }
        mLiveSessionViewModel.setSessionStarted(true)
        mLiveSessionViewModel.setSessionStopped(false)
        // Cleared before the check below, so checkActivePoll always runs here.
        isPollVisible = false
        mLiveSessionViewModel.setSessionPaused(false)

        Logger.d("session recording ", mLiveSessionViewModel.getRecordingStatus())
        if (isPollVisible.not()) {
            mLiveSessionViewModel.checkActivePoll()
        }
        mLiveSessionViewModel.syncSessionState()

        val hybrid = mLiveSessionViewModel.isHybridSession()
        val hideCount = mLiveSessionViewModel.shouldHideCount()
        Logger.d("LiveSessionActivity", "hybrid: $hybrid;hideCount: $hideCount")

        var doesPollingSessionNeedToStart = false
        if (mLiveSessionViewModel.isHybridSession() && !mLiveSessionViewModel.shouldHideCount()) {
            doesPollingSessionNeedToStart = true
        }
        Logger.d("LiveSessionActivity", "polling required: $doesPollingSessionNeedToStart")
        // Polling runs only for hybrid sessions whose count is not hidden, the same condition
        // logged above.
        if (mLiveSessionViewModel.isHybridSession() && !mLiveSessionViewModel.shouldHideCount()) {
            lifecycleScope.launch(Dispatchers.c()) {
                startSessionResponseJob()
            }
        }
        binding?.layoutControls?.ivLiveIndicator?.visibility =
            mLiveSessionViewModel.isLiveIndicatorEnabled().orFalse().toVisibility()
    }


    fun updateHandRaiseVisibility(hide: Boolean) {
        when {
            hide -> {
                binding?.ivHandRaise?.let {
                    it.gone()
                }
            }
            // While a hand raise is requested or accepted, the icon is hidden only when the chat
            // container is gone; with chat open its visibility is left as it is.
            mLiveSessionViewModel.getHandRaiseStatus()
                .value == HandRaiseStatus.HR_REQ || mLiveSessionViewModel.getHandRaiseStatus().value == HandRaiseStatus.HR_ACC -> {
                if (binding?.chatContainer?.visibility == View.GONE) {
                    binding?.ivHandRaise?.let {
                        it.gone()
                    }
                }
            }
            else -> {
                binding?.ivHandRaise?.let {
                    it.gone()
                }
            }
        }
    }

    fun requestHandRaise(isHandRaisedByOtherParticipant: Boolean) {
        // The disabled-hand-raise message is shown only when hand raise is both not enabled and
        // not allowed; if either check passes, the request goes on to the raised/unraised branch.
        if (!mLiveSessionViewModel.isHandRaiseEnabled()) {
            if (!mLiveSessionViewModel.isHandRaiseAllowed()) {
                showMessage(
                    getString(
                        co.valmera.app.R.string.tutor_has_disabled_the_handraise
                    ), co.valmera.app.R.drawable.ic_new_hand_raise_message
                )
                return
            }
        }
        // An already raised hand is never raised again here; the cancel dialog is offered instead.
        if (mLiveSessionViewModel.isHandRaised()) {
            showCancelHandRaiseDialog(isHandRaisedByOtherParticipant)
        } else {
            if (mLiveSessionViewModel.isPlayerLive()){
                // Player is more than 10 seconds behind
                val d = (liveExoPlayer.getCurrentPosition() + 10000)
                if (d < liveExoPlayer.getDuration()) {
                    showSyncToLiveDialog()
                    return
                }
            }
            raiseHand()
        }
    }


    fun onTapAspectRatioFullScreen() {
        Logger.d("LiveSessionActivity", "onTapAspectRatioFullScreen: ")
        // With chat open, full screen is toggled together with the chat layout instead of the
        // plain toggle.
        if (binding?.chatContainer?.isVisible == true) {
            toggleFullScreenWithChat()
        } else {
            toggleFullScreen()
        }
    }

    @SuppressLint("SetTextI18n")
    fun showChatMessage(latestMessage: String) {
        // The inline message preview is used only on phones, and only when chat is closed; the
        // bottom-bar counter is set whenever chat is closed, even while the controls are visible.
        if (DeviceUtils.isTablet(resources).not()) {
            if (binding?.chatContainer?.isVisible != true) {
                if (binding?.layoutControls?.root?.isVisible != true) {
                    binding?.ivChatMessage?.visible()
                    binding?.tvLatestMessage?.visible()
                    binding?.tvLatestMessage?.text = latestMessage
                }
                binding?.layoutControls?.let {
                    it.ivChatSignifier.visible()
                    it.tvMessageCount.visible()
                    it.tvMessageCount.text = latestMessage
                }
            }
        }
        // Any running timer is cancelled before a new one starts, so each new message restarts the
        // timeout rather than stacking timers; this happens on tablets too.
        countDownTimer?.cancel()
        startMessageTimer()
    }

}
