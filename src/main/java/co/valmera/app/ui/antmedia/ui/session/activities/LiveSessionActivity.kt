/*
 * Runs the live-class screen for tutors and students. It reads the intent extras and permissions,
 * joins the live room through mLiveSessionViewModel, and switches the video area between a Media3
 * ExoPlayer stream, a WebRTC renderer and placeholder views as room events arrive. Most shared
 * state lives in that view model: this screen observes its LiveData streams, and the click
 * handlers, peer updates and message actions read and write its flags. onCreate builds the binding
 * and the view model before getIntentData and the observers run. Unless onStart shows the
 * developer-settings dialog, it then checks permissions or blocked packages before initSession
 * picks a join path.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import actions.ActionHandler
import actions.ActionsAdapter
import analytics.Analytics
import analytics.AnalyticsTracker
import analytics.AnalyticsTracker.ClickSource
import analytics.AnalyticsTracker.TriggerType
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.TimeBar
import events.AnalyticsEvent
import c8.EventLogger
import c8.HmsErrorCode
import c9.DeviceUtils
import c9.ScreenUtils
import cache.LiveSessionCache
import callbacks.ActionCallbacks
import chat.LiveChatFragment
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.Events
import co.valmera.app.data.model.antmedia.JoinSession
import co.valmera.app.data.model.antmedia.LeaderboardData
import co.valmera.app.data.model.antmedia.Messages
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.antmedia.PollResultData
import co.valmera.app.data.model.antmedia.PollResultDataHMS
import co.valmera.app.data.model.antmedia.RoomParticipants
import co.valmera.app.data.model.antmedia.SubmitPollData
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingData
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingDataV3
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.data.model.hms.HMSMetaDataValues
import co.valmera.app.data.model.hms.HmsStudentMetaData
import co.valmera.app.data.model.hms.MetaDataStateFromDB
import co.valmera.app.data.model.hms.PinnedChatData
import co.valmera.app.data.model.hms.PollResult
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.data.model.hms.v3.JoinHmsSessionResponseV3
import co.valmera.app.databinding.ActivityLiveSessionBinding
import co.valmera.app.ui.antmedia.ui.session.newLive.endSession.EndSessionActivity
import co.valmera.app.ui.antmedia.ui.session.rtc.models.MessageAction
import co.valmera.app.ui.antmedia.ui.session.rtc.models.MessageActionData
import co.valmera.app.ui.antmedia.ui.session.rtc.models.MessageActionModel
import co.valmera.app.ui.antmedia.ui.session.rtc.models.RTCConfig
import co.valmera.app.ui.antmedia.ui.session.rtc.models.toJson
import co.valmera.app.ui.base.BaseActivity
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import commonutils.DateFormats
import utils.DateUtils2
import compat.AndroidVersionChecks
import controls.SessionControls
import data.DataManager
import de.LayoutPopupWindow
import di.DependencyProvider
import dialoglisteners.ConfirmDialogListener
import dialogs.AlertDialog2
import dialogs.ConfirmDialogFactory
import dialogs.ConfirmDialogFragment
import events.ListUpdateEvent
import events.LiveEntityEvent
import events.ParticipantAddedEvent
import events.PollDataEvent
import extensions.dpToPx
import extensions.gone
import extensions.hide
import extensions.invisible
import extensions.isEnabled
import jc.isNonEmpty
import extensions.isTrue
import extensions.isValidId
import extensions.isValidString
import extensions.isValidToInt
import extensions.orFalse
import extensions.show
import extensions.toAgoraFlag
import jc.toVisibility
import extensions.visible
import fragments.SessionComponent
import handraise.HandRaiseState.HR_NONE
import helpers.BlockedPackagesUseCase
import helpers.ViewHelper
import hms.HmsErrorModel
import hms.HmsPeer
import hms.RoomState
import io.reactivex.disposables.CompositeDisposable
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import javax.inject.Inject
import iw.LogTree
import timber.log.Timber
import jc.ViewUtils
import jc.isNotNullOrEmpty
import jc.isValid
import jc.startCountdown
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.utils.SharedEglContext
import y8.DialogUtils
import manager.LiveSessionManager
import mj.BlockedPackagesChecker
import mj.CollectionUtils
import mj.DeeplinkHandler
import mj.ErrorUtils
import mj.Logger
import mj.MainThreadHandler
import mj.TimeFormatter
import models.SessionEvent
import mvp.ViewModelFactory
import options.OptionsAdapter
import options.SessionOptions
import org.webrtc.RendererCommon
import p8.ChatDisabledEvent
import p8.ChatEnabledEvent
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
import participants.ParticipantAdapter
import peer.PeerUpdateType
import pollevents.CreatePollEvent
import pollevents.PollUpdateEvent
import handraise.HandRaiseState
import requests.SessionRequest
import schedulers.SchedulerProvider
import services.AppServices
import sessiondialogs.DisconnectDialogFragment
import stats.CallStats
import stats.NetworkQuality
import t8.LiveSettingsFragment
import utils.AppConstants
import utils.DisplayUtils
import utils.ImageLoader
import utils.ShareHelper
import v8.ActionMenuDialog
import v8.BuyPopupFragment
import v8.CallStatsFragment
import v8.LiveActionsAdapter
import v8.LiveClassEndDialog
import v8.LiveOptionsAdapter
import v8.LiveSessionOptionsFragment
import v8.SessionActions
import v8.SessionActionsAdapter
import viewmodel.LiveSessionViewModel
import viewutils.hideView
import x8.BitratePopupMenu
import y8.LiveExoPlayer
import y8.LivePlayerListener

/**
 * Screen for a live session. It reacts to live events pushed on the app's event bus, forwards
 * tutor media toggles and hand-raise metadata to the view model, and copies session identity into
 * the view model.
 */
// Screen that hosts a live session.
class LiveSessionActivity : BaseActivity(),
    LivePlayerListener,
    View.OnClickListener,
    ActionMenuDialog.ActionListener,
    SessionActions.ActionListener,
    SessionActionsAdapter.ActionListener,
    OptionsAdapter.ActionListener,
    SessionOptions.ActionListener,
    LiveClassEndDialog.ActionListener,
    LiveActionsAdapter.ActionListener,
    ActionCallbacks.ActionListener,
    BuyPopupFragment.ActionListener,
    LiveSessionOptionsFragment.ActionListener,
    LiveOptionsAdapter.Listener,
    SessionControls.ActionListener,
    ActionsAdapter.ActionListener,
    ActionHandler.ActionListener {
    /**
     * Null until onCreate inflates the layout with DataBindingUtil, so every view access goes
     * through ?. and a helper called before that point changes no view. The layout's
     * lifecycleOwner and viewModel are bound to it right after inflation.
     */
    var binding: ActivityLiveSessionBinding? = null
    /**
     * Created in onCreate through ViewModelProvider, after super.onCreate and setupDependencies.
     * Reading it earlier throws UninitializedPropertyAccessException, so getIntentData,
     * setObservers and every observer registration run only after this assignment.
     */
    lateinit var mLiveSessionViewModel: LiveSessionViewModel

    // Permissions requested before joining the session
    var messageList: MutableList<String> = ArrayList()

    // State Flags
    var isTutor: Boolean = false
    /**
     * Cleared when a poll is shown, on network loss, by sessionDisconnected and when an answer is
     * parked offline. Set again after an online poll answer, by onReconnected and by
     * updateConnectionState(1). initiateSession restores a shown poll result only while this is
     * false.
     */
    var isHmsConnected: Boolean = false
    /**
     * Raised by initExoPlayer every time a player is built and written directly by
     * updateLoadingState; the shown code only writes it.
     */
    var isLoading: Boolean = false
    /**
     * Set to true by startPollTimer just before the poll countdown starts. While it is true,
     * showPoll ignores every new poll and setupPollOnRejoin skips replaying stored poll results.
     */
    var isPollClosed: Boolean = false
    /**
     * The setter is given its own JVM name because the property setter would otherwise compile to
     * setFullScreen(boolean), the same signature as the explicit setFullScreen(Boolean) declared
     * further down, which writes this same field.
     */
    @set:JvmName("setFullScreenFlag")
    var isFullScreen: Boolean = false
    /**
     * Filled from the join responses (v1 and V3) and by playHlsUrl. hlsStartCoroutine plays it for
     * tutors, and initHlsPlayer falls back to exoPlayerURL when it is null.
     */
    var hlsUrl: String? = null
    var exoPlayerUrl: String = ""

    /**
     * The join handlers pass the response's hideStudentCount flag here. The control bar's status
     * text is therefore shown exactly when the student count is hidden, and hidden otherwise.
     */
    fun setStatusTextVisible(visible: Boolean) {
        binding?.controlBar?.statusText?.let {
            if (visible) ViewUtils.show(it) else ViewUtils.hide(it)
        }
    }

    /**
     * The poll currently on screen. showPoll and handlePollCreated assign it, the option submit
     * paths read it, and populatePollResults writes option labels, percentages and selection
     * counts into its options in place.
     */
    var createdPoll: CreatedPollData? = null
    /**
     * Holds the option chosen while isInternetConnected() returned false. The shown code only
     * stores it.
     */
    var pendingOption: OptionData? = null

    /**
     * Built in initExoPlayer. Many callers test ::liveExoPlayer.isInitialized first, because
     * nothing creates the player until showPlayer, initPlayer, initHlsPlayer or restartExoPlayer
     * runs.
     */
    lateinit var liveExoPlayer: LiveExoPlayer

    /**
     * Window index saved by stopExoplayer just before release. initExoPlayer passes it to
     * seekToWindow when playback is not delayed, so a rebuilt player returns to the window the old
     * one left.
     */
    var pollIndex = 0
    /**
     * Playback position in milliseconds, saved together with pollIndex by stopExoplayer and used
     * as the seek target in initExoPlayer's non-delayed branch.
     */
    var pollStartTime = 0L

    /**
     * Sends or stores one poll answer. Offline, nothing is built: the option is parked in
     * pendingOption and isHmsConnected is cleared. Online, the answer is built from the poll id,
     * session id, logged-in user id, option index and room id, and it is logged before the role
     * decides where it goes.
     */
    fun submitPollOption(pollData: CreatedPollData, option: OptionData) {
        if (isInternetConnected()) {
            // orEmpty turns a missing option index or room id into an empty string, so the answer
            // is always built; the user id goes through toString.
            val submitData = SubmitPollData(
                pollData.pollId,
                pollData.sessionId,
                dataManager().getUserId().toString(),
                option.index.orEmpty(),
                dataManager().getRoomId().orEmpty()
            )
            // Logged before the role branch, so every answer given with internet is tracked,
            // whether it is stored locally or sent.
            AnalyticsTracker.trackPoll(submitData, option)
            // Submissions are added to the view model's list only when the user is not a student;
            // a student's answer goes to the server.
            if (!mLiveSessionViewModel.isStudent()) {
                mLiveSessionViewModel.pollSubmissions().add(submitData)
            } else mLiveSessionViewModel.submitPoll(submitData, pollData.pollId)
            // Marks the answer as delivered. initiateSession later checks this flag and skips
            // restoring the shown poll result when it is true.
            isHmsConnected = true
        } else {
            pendingOption = option
            isHmsConnected = false
        }
    }

    /**
     * Hides the placeholder image and text only when the control bar is not visible. While the bar
     * is showing, the placeholders are left exactly as they were; this method never shows them.
     */
    fun updateVideoPlaceholder() {
        val showPlaceholder = binding?.controlBar?.root?.visibility == View.VISIBLE
        if (!showPlaceholder) {
            binding?.placeholderImage?.let {
                ViewUtils.hide(it)
            }
            binding?.placeholderText?.let {
                ViewUtils.hide(it)
            }
        }
    }

    /**
     * Shows the no-internet snackbar only when both checks fail: the view model reports no
     * network, and the connection state exists and says it is not connected to this activity. If
     * the connection state is null, the second test is null rather than false and no message
     * appears.
     */
    fun checkInternetConnection() {
        Logger.d("LiveSessionActivity", "checkInternetConnection: ")
        if (!mLiveSessionViewModel.isNetworkAvailable() && mLiveSessionViewModel.connectionState()
                ?.isConnectedTo(this@LiveSessionActivity) == false
        ) {
            showErrorMessage(getString(R.string.no_internet_error))
        }
    }

    /**
     * Called once from onCreate, after the view model has its session data. It wires the chat
     * count, the error and connectivity observers, the participant count, the Rx live event bus,
     * the internet-flow dialog and the LiveData events.
     */
    fun initEventListeners() {
        Logger.d("LiveSessionActivity", "initEventListeners: ")
        observeChatCount()
        observeSessionEvents()
        observeParticipantCount()
        // Subscribes to the app's live event bus. The subscription is added to
        // compositeDisposable, which performCleanUp disposes when the screen is torn down.
        observeLiveEvents()
        observeTutorStatus()
        observeLiveDataEvents()
    }

    /**
     * Sends the student's mic state to the room as a StudentMic message action, serialised to JSON
     * and sent with the type "NewMessage". Nothing is sent when the view model says messages
     * cannot be sent yet. On the tutor side the STUDENT_MIC branch of onPeerUpdate turns it into a
     * toast.
     */
    fun postStudentAudioStatus(isMute: Boolean) {
        Logger.d("LiveSessionActivity", "postStudentAudioStatus: isMute: $isMute")
        if (mLiveSessionViewModel.canSendMessage()) {
            val action = MessageActionModel(
                messageAction = MessageAction.StudentMic,
                messageActionData = MessageActionData.MicUpdated(isMute),
            )
            mLiveSessionViewModel.sendMessage(
                messageData = action.toJson(),
                sendMsgType = "NewMessage",
            )
        }
    }

    /**
     * Reacts to changed room metadata. A change in this user's block state produces one blocked or
     * unblocked toast. The pending block action type then picks an extra confirmation, and the new
     * values are stored and the hand-raise view refreshed on the main dispatcher.
     */
    fun handleMetaDataChange(updatedHmsMetaData: HMSMetaDataValues?) {
        if (mLiveSessionViewModel.isBlockStateChanged()) {
            if (mLiveSessionViewModel.isBlocked()) {
                showMessage(
                    getString(R.string.blocked_from_the_live_session).format(mLiveSessionViewModel.userName()),
                    R.drawable.ic_new_blocked_user
                )
            } else {
                showMessage(
                    getString(R.string.unblocked_from_the_live_session).format(mLiveSessionViewModel.userName()),
                    R.drawable.ic_new_unblocked_user
                )
            }
            // Clears the flag right after the toast, so a later metadata update that carries the
            // same block state does not show the message again.
            mLiveSessionViewModel.setBlockStateChanged(false)
        }
        // Action type 0 confirms a pinned message. Type 1 confirms a block, but only while the
        // user is blocked. Any other value shows nothing.
        when (mLiveSessionViewModel.blockActionType()) {
            0 -> showMessage(getString(R.string.message_pinned_successfully), null)
            1 -> if (mLiveSessionViewModel.isBlocked()) showMessage(
                getString(
                    R.string.user_blocked_successfully
                ),
                null
            )

            else -> Unit
        }
        // Runs on the main dispatcher inside lifecycleScope, so the values are stored after this
        // call returns and the work is dropped if the activity is destroyed first.
        lifecycleScope.launch(Dispatchers.Main) {
            metaDataChangeCoroutine(updatedHmsMetaData)
        }
    }

    /**
     * Tests every permission in messageList, the list setupDependencies built for this role and
     * API level. When all are granted, network observation starts and initSession runs at once.
     * Otherwise Android is asked for the whole list with request code 16, the code
     * onRequestPermissionsResult answers to.
     */
    fun checkPermission() {
        Logger.d("LiveSessionActivity", "checkPermission: ")
        val allGranted = messageList.all(::isPermissionGranted)
        if (allGranted) {
            observeNetworkChange()
            initializeLiveSession()
        } else ActivityCompat.requestPermissions(this, messageList.toTypedArray(), 16)
    }

    /**
     * Builds a fresh LiveExoPlayer and binds it to playerView. It first marks the player as not
     * ready, so tutor-video events do not restart a player that is still starting. It shows the
     * WebRTC renderer and hides playerView until playback brings that view back.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun initExoPlayer() {
        Logger.d("LiveSessionActivity", "initExoPlayer: ")
        mLiveSessionViewModel.setPlayerReady(false)
        binding?.videoRenderer?.let {
            ViewUtils.show(it)
        }
        binding?.playerView?.let {
            ViewUtils.hide(it)
        }
        if (isFullScreen) {
            binding?.playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        } else {
            binding?.playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        }

        // Initialize ExoPlayer
        liveExoPlayer = LiveExoPlayer(this@LiveSessionActivity)
        liveExoPlayer.initialize()
        // Loads exoPlayerURL, which showPlayer, initPlayer and the restart paths keep up to date,
        // into the new player before it is attached to the view.
        liveExoPlayer.setMediaUrl(exoPlayerURL)
        binding?.playerView?.player = liveExoPlayer.getExoPlayer()
        if (!isLoading) isLoading = true
        // With delayed playback, the time bar is set up, the player seeks to its own current
        // position and playback resumes at once with playerView shown. Otherwise the player seeks
        // to the window and position saved by the last stopExoplayer, or 0 and 0 on the first
        // build.
        if (mLiveSessionViewModel.shouldDelayPlayback()) {
            setupTimeBar()
            liveExoPlayer.seekToPosition(liveExoPlayer.currentPosition())
            resumePlayback()
            restorePlayerView()
        } else liveExoPlayer.seekToWindow(
            pollIndex, pollStartTime
        )
        // The listener is attached last, so state, error, size and first-frame callbacks reach
        // onPlayerStateChanged, onPlayerError, onVideoSizeChanged and onRenderedFirstFrame only
        // for a player that is fully configured.
        liveExoPlayer.setPlayerListener(this@LiveSessionActivity)
    }

    /**
     * Hands the board to leaderboardCoroutine on the main dispatcher. A null list closes the polls
     * panel if it is open; a list is stored in the view model and the polls panel is opened.
     */
    fun showLeaderboard(leaderboard: List<LeaderboardData>?) {
        lifecycleScope.launch(Dispatchers.Main) {
            leaderboardCoroutine(leaderboard)
        }
    }

    /**
     * Acts as a toggle. When the side menu container is gone, the fragment replaces whatever sits
     * in fragmentContainer and both frames are shown. When the container is already visible, the
     * current fragment is removed and the container hidden, whichever fragment was asked for. In
     * both cases the layout is then fitted to the current orientation.
     */
    fun showSideMenuFragment(fragment: Fragment) {
        Logger.d("LiveSessionActivity", "showSideMenuFragment: ")
        if (binding?.sideMenuContainer?.visibility == View.GONE) {
            Logger.d("LiveSessionActivity", "showSideMenuFragment: showing fragment")
            // commitNow attaches the fragment before the frames become visible. Like any
            // commitNow, it throws IllegalStateException if the activity state has already been
            // saved.
            supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment)
                .commitNow()
            // a side menu closed before hid its fragment's frame
            binding?.fragmentContainer?.let(ViewUtils::show)
            binding?.sideMenuContainer?.let {
                ViewUtils.show(it)
            }
        } else {
            Logger.d("LiveSessionActivity", "showSideMenuFragment: disposing fragment")
            disposeSideMenuFragment()
        }
        // applyOrientation records the orientation and, in portrait, switches to the fit-screen
        // layout. Opening or closing a panel in portrait therefore always leaves full screen.
        applyOrientation(resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
    }

    /**
     * Reads the blocked-package list stored as a JSON string array in the private
     * "blocked_packages" preferences under "packages". For example, the string ["x.y"] gives a
     * one-element list. If parsing fails, the message goes to Crashlytics and the list stays
     * empty. The check below always runs, with whatever list was read.
     */
    fun checkSecurePackages() {
        Logger.d("LiveSessionActivity", "checkSecurePackages: ")
        val blockedPackagesListStr =
            getSharedPreferences("blocked_packages", MODE_PRIVATE).getString("packages", null)
        var blockedPackagesList = ArrayList<String>()
        if (ViewUtils.isNotEmpty(blockedPackagesListStr)) {
            try {
                val type = object : TypeToken<ArrayList<String>>() {
                }.type
                blockedPackagesList =
                    Gson().fromJson(blockedPackagesListStr, type)
                saveBlockedPackages(blockedPackagesList)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log(
                    e.message
                        ?: "Exception while parsing blocked packages in LiveSessionActivity : 3795"
                )
            }
        }
        // Installed blocked apps keep the student out; with none the join goes on.
        lifecycleScope.launch {
            // Runs in lifecycleScope, so the check stops if the activity is destroyed. The
            // callback receives both the coroutine scope and the activity.
            BlockedPackagesChecker(this@LiveSessionActivity).check(blockedPackagesList, BlockedPackagesCallback(this, this@LiveSessionActivity))
        }
    }

    /**
     * Resumes the join through the same permission check that onStart uses for tutors.
     */
    fun continueJoiningSession() = checkPermission()

    /**
     * leaveDialog is built in observeError. Before that it is null and the call does nothing.
     */
    fun showLeaveDialog() {
        leaveDialog?.show()
    }

    fun getLeaveDialog(): AlertDialog? = leaveDialog

    /**
     * Prepares the live SDK join. For a tutor, the mic, camera and chat states become text tokens
     * in HMSMetaData and the HLS stream starts if a URL is known. For a student there is no
     * metadata; the status shows "starting soon" and HLS plays only while no live SDK session is
     * active. The room id always comes from the data manager.
     */
    fun initHmsSdk(token: String) {
        Logger.d("LiveSessionActivity", "initHmsSdk: ")
        mLiveSessionViewModel.attachActivity(this)
        // The tutor branch yields the HMSMetaData object itself, because apply returns its
        // receiver; the coroutine launched inside apply does not change what is sent. The student
        // branch ends with null, which selects the RTCConfig without metadata.
        val hmsMetaData = if (isTutor) {
            // The mic token is "TUTOR_MIC_UNMUTED" when the view model's mic flag is on and
            // "TUTOR_MIC_MUTED" otherwise. The camera token below follows the same pattern with
            // the VIDEO values.
            val audioState =
                if (mLiveSessionViewModel.mediaState().mic) "TUTOR_MIC_UNMUTED" else "TUTOR_MIC_MUTED"
            val videoState =
                if (mLiveSessionViewModel.mediaState().cam) "TUTOR_VIDEO_ENABLED" else "TUTOR_VIDEO_DISABLED"
            // The chat token is "CHAT_ENABLED" whenever AnalyticsTracker.isChatDisabled() returns
            // false, so it matches the chat flag passed to trackMediaState below.
            val chatState =
                if (!AnalyticsTracker.isChatDisabled()) "CHAT_ENABLED" else "CHAT_DISABLED"

            // The first two arguments are the negated flags, so true means muted mic or camera
            // off. A tutor with mic on and camera off is tracked as false, true.
            AnalyticsTracker.trackMediaState(
                !mLiveSessionViewModel.mediaState().mic,
                !mLiveSessionViewModel.mediaState().cam,
                AnalyticsTracker.isChatDisabled(),
                dataManager().isLiveEnabled(),
                mLiveSessionViewModel.isHost()
            )

            // The same tutor metadata rejoinHMSSession sends.
            HMSMetaData(
                chatStatus = chatState,
                tutorMicStatus = audioState,
                tutorVideoStatus = videoState,
                isHandRaisedWithTutor = mLiveSessionViewModel.isHandRaisedWithTutor()
            ).apply {
                // ViewUtils.isNotEmpty guards the launch: with a null or empty hlsUrl nothing is
                // played here.
                if (ViewUtils.isNotEmpty(hlsUrl))
                    lifecycleScope.launch(Dispatchers.Main) {
                        hlsStartCoroutine()
                    }
            }
        } else {
            showHmsStatus(getString(R.string.your_live_session_is_starting_soon))
            // A student falls back to HLS only while no live SDK session is active; once it is
            // active, the mic icon is hidden instead.
            if (ViewUtils.isNotEmpty(hlsUrl) && !mLiveSessionViewModel.isHmsSessionActive()) hlsUrl?.let {
                playHlsUrl(
                    it
                )
            }
            if (mLiveSessionViewModel.isHmsSessionActive()) binding?.controlBar?.micIcon?.let {
                ViewUtils.hide(it)
            }
            null
        }
        Logger.d("LiveSessionActivity", "joinHMSSession: token received")
        // With metadata, the RTC config carries it as a Gson JSON string. For example, a tutor
        // with mic on, camera off and chat on sends the TUTOR_MIC_UNMUTED, TUTOR_VIDEO_DISABLED
        // and CHAT_ENABLED tokens plus the hand-raise flag. Without metadata, only the room id and
        // token are passed.
        val rtcConfig = if (hmsMetaData != null) RTCConfig(
            roomId = dataManager().getRoomId().toString(),
            authToken = token,
            meta = Gson().toJson(hmsMetaData)
        ) else RTCConfig(
            roomId = dataManager().getRoomId().toString(),
            authToken = token,
        )
        mLiveSessionViewModel.joinHmsSession(rtcConfig)
    }

    /**
     * Logs a live-class analytics event with fixed screen name, session id and batch code
     * attributes. tutor_id is added only when the current user's tutor id is not -1. Any exception
     * while building or sending is logged and swallowed, so tracking never interrupts the caller.
     */
    fun trackLiveClassEvent(event: String, sessionId: String, batchCode: String) {
        try {
            val attr: HashMap<String, Any?> = HashMap()
            attr["screen_name"] = "live_class_screen"
            attr["session_id"] = sessionId
            attr["batch_code"] = batchCode
            if (mLiveSessionViewModel.currentUser()
                    .tutorId() != -1
            ) attr["tutor_id"] = mLiveSessionViewModel.currentUser().tutorId()
            Analytics.logEvent(event, attr, this)
        } catch (e: Exception) {
            ErrorUtils.logException(e)
        }
    }

    /**
     * Swaps the fragment inside an already open side panel without touching container visibility,
     * which is what the portrait tabs need. commitAllowingStateLoss lets the swap go through even
     * after the state has been saved.
     */
    fun replaceSideMenuFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment)
            .commitAllowingStateLoss()
    }

    /**
     * Turns local media on if either is off. The camera is enabled in a coroutine on the main
     * dispatcher, so syncMediaState below runs before it when this is called from the main thread.
     * The mic is switched with setMicEnabled(!mic), which is true on this path, and a toast
     * coroutine follows.
     */
    fun enableLocalMediaIfNeeded() {
        if (!mLiveSessionViewModel.mediaState().cam) {
            lifecycleScope.launch(Dispatchers.Main) {
                enableCameraCoroutine()
            }
        }
        if (!mLiveSessionViewModel.mediaState().mic) {
            mLiveSessionViewModel.setMicEnabled(!mLiveSessionViewModel.mediaState().mic)
            lifecycleScope.launch(Dispatchers.Main) {
                MicDisabledToast(this@LiveSessionActivity).run()
            }
        }
        mLiveSessionViewModel.syncMediaState()
    }

    /**
     * Shows a poll unless a poll countdown has already closed polls. The poll becomes createdPoll
     * and isHmsConnected is cleared. Non-students get their poll option list emptied, and
     * pollCoroutine then starts the countdown.
     */
    fun showPoll(baseModel: CreatedPollData?, isRetry: Boolean) {
        if (!isPollClosed) {
            isHmsConnected = false
            createdPoll = baseModel
            // Options without text are labelled by their position: A, B, C...
            var displayCharacter = 'A'
            // displayCharacter advances for every option, including options with text, so a blank
            // label always matches its position. Options "Yes", "", "No", "" become "Yes", "B",
            // "No", "D".
            baseModel?.optionList?.forEach {
                // The option objects are changed in place, so createdPoll and any other holder of
                // the same list see the new labels.
                if (it.text == "") it.text = displayCharacter.toString()
                displayCharacter++
            }
            if (!mLiveSessionViewModel.isStudent()) mLiveSessionViewModel.setPollOptions(mutableListOf())
            lifecycleScope.launch(Dispatchers.Main) {
                pollCoroutine(isRetry)
            }
        }
    }

    /**
     * Text of the last snackbar built by showSnackbar. Comparing against it tells which message is
     * up, for example in isShowingConnectivitySnackbar and the muted-mic re-show.
     */
    private var lastMessage = ""
    /**
     * The last snackbar built by showSnackbar. getSnackbar returns it, and syncCameraAndMic
     * dismisses it when it shows the no-internet text.
     */
    var snackbar3: Snackbar? = null

    /**
     * Rejoins the room only when the view model says a rejoin is required. Unlike initHmsSdk, the
     * config carries the logged-in user id, and the room id comes from the view model rather than
     * the data manager. The view model then connects with connectWithConfig.
     */
    fun rejoinHMSSession() {
        Logger.d("LiveSessionActivity", "rejoinHMSSession: ")
        if (mLiveSessionViewModel.isRejoinRequired()) {
            mLiveSessionViewModel.attachActivity(this)
            val setData = if(isTutor){
                val isTutorMicOn = if(mLiveSessionViewModel.mediaState.mic) "TUTOR_MIC_UNMUTED" else "TUTOR_MIC_MUTED"
                val tutorVideoStatus = if (mLiveSessionViewModel.mediaState.cam) "TUTOR_VIDEO_ENABLED" else "TUTOR_VIDEO_DISABLED"
                // The token is "CHAT_ENABLED" when isChatEnabled() returns true, so it matches
                // the flag passed to trackMetaData below.
                val chatDisabledStatus = if (AnalyticsTracker.isChatEnabled()) "CHAT_ENABLED" else "CHAT_DISABLED"
                // Its fifth argument is the hand-raise flag, while trackMediaState in initHmsSdk
                // takes host status there. The first two are negated, so true means muted or
                // camera off.
                AnalyticsTracker.trackMetaData(
                        !mLiveSessionViewModel.mediaState.mic,
                        !mLiveSessionViewModel.mediaState.cam,
                        AnalyticsTracker.isChatEnabled(),
                        dataManager.isLiveFeatureEnabled(),
                        mLiveSessionViewModel.isHandRaisedWithTutor()
                )
                HMSMetaData(
                        chatStatus = chatDisabledStatus,
                        tutorMicStatus = isTutorMicOn,
                        tutorVideoStatus = tutorVideoStatus,
                        isHandRaisedWithTutor = mLiveSessionViewModel.isHandRaisedWithTutor()
                )

            }else null

            val rtcConfig:RTCConfig
            // A tutor's metadata is serialised with Gson into the config. A student rejoins with
            // user and room only.
            if(setData!=null){
                rtcConfig =  RTCConfig(
                        userId = dataManager.getUserId().toString(),
                        roomId = mLiveSessionViewModel.getRoomId(),
                        metaData = Gson().toJson(setData)
                )
            }else {
                rtcConfig = RTCConfig(
                        userId = dataManager.getUserId().toString(),
                        roomId = mLiveSessionViewModel.getRoomId(),
                )
            }

            mLiveSessionViewModel.connectWithConfig(rtcConfig)

        }
    }

    /**
     * The duration is a plain Int, not only one of Snackbar's LENGTH_ constants;
     * onSessionTimerTick passes 5000 milliseconds. The lint suppression allows that custom value.
     */
    @SuppressLint("WrongConstant")
    fun showSnackbar(msg: String, duration: Int, snackbarAnchor: Int) {
        lastMessage = msg
        // The player controls layout is made visible before the snackbar is built, so the snackbar
        // has its controls behind it.
        binding?.layoutPlayerControls?.run { root.visibility = View.VISIBLE }
        // Requires flSnackbarParent in the current layout; the snackbar is attached to that frame.
        val snackbar = Snackbar.make(findViewById(R.id.flSnackbarParent), msg, duration)
        snackbar3 = snackbar
        // The callback is skipped when attachSnackbar reports the value 4. For any other value, a
        // visible poll with no internet shows the no-internet error and stops there, and otherwise
        // the muted-mic notice may be shown again.
        DeviceUtils.attachSnackbar(this, snackbar, snackbarAnchor, lifecycleScope, isTutor) {
            if (it != 4) {
                if (isPollVisible()) {
                    if (!mLiveSessionViewModel.isInternetAvailable()) {
                        showError(
                            getString(R.string.no_internet_error)
                        )
                        return@attachSnackbar
                    }
                }
                // Re-show the muted-mic notice once the current snackbar is gone
                if (mLiveSessionViewModel.isMuted() && getLastMessage() != getString(R.string.tutor_muted_mic) && getSnackbar()?.isShown == false && isZeroLagLive()) {
                    showSessionSnackbar(
                        getString(R.string.tutor_muted_mic),
                        BaseTransientBottomBar.LENGTH_INDEFINITE,
                        108
                    )
                }
            }
        }
    }

    /**
     * Shows the status text on the controls only until the session has started. A tutor whose
     * metadata is not pending also runs the minutes monitor on it. Every call then runs the
     * seconds monitor.
     */
    fun setStatusMessage(statusMsg: String) {
        if (!mLiveSessionViewModel.isSessionStarted()) binding?.layoutPlayerControls?.tvStatus?.text = statusMsg
        if (isTutor) {
            if (!mLiveSessionViewModel.isMetadataPending()) monitorSessionMinutes(statusMsg)
        }
        monitorSessionSeconds(statusMsg)
    }

    /**
     * Colours the player time bar and attaches a scrub listener. Scrubbing sets isInSession for
     * its duration. On release, the listener records whether the position was before the stream
     * end, seeks, updates the live tag and timer text, and clears isInSession.
     */
    fun setupTimeBar() {
        binding?.layoutPlayerControls?.run {
            timeBar.apply {
                setPlayedColor(resources.getColor(R.color.colorPrimary))
                setScrubberColor(resources.getColor(R.color.white))
                setUnplayedColor(resources.getColor(R.color.color_CED5E0))
                addListener(object : TimeBar.OnScrubListener {
                    override fun onScrubStart(timeBar: TimeBar, position: Long) {
                        setInSession(true)
                    }

                    override fun onScrubMove(timeBar: TimeBar, position: Long) {}
                    override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
                        // The flag set here is read by updateTimeBar. Stopping before the end sets
                        // it to true; stopping at or past the end sets it to false, which also
                        // hides the keyboard.
                        setKeyboardVisible(position < liveExoPlayer.getDuration())
                        liveExoPlayer.seekTo(position)
                        onPlayerSeeked()
                        updateSessionTime(position)
                        setInSession(false)
                    }
                })
            }
        }
    }

    /**
     * The room role depends on the WebRTC flag: "studentwebrtc" with WebRTC and "student" without
     * it. The same pair is used when a tutor accepts a hand raise in onPeerUpdate.
     */
    fun setStudentRole(){
        if(mLiveSessionViewModel.isWebRtcEnabled()){
            mLiveSessionViewModel.setRole("studentwebrtc")
        } else {
            mLiveSessionViewModel.setRole("student")
        }
    }

    /**
     * Fills the tutor info card but leaves it hidden; the card's button toggles it through
     * onProfileViewClick. The profile image is loaded with Glide from the data manager's profile
     * URL.
     */
    fun setupTutorView(tutorName: String) {
        binding?.layoutTutorInfo?.root?.hide()
        binding?.layoutTutorInfo?.tvTutorName?.text = tutorName
        binding?.layoutTutorInfo?.ivTutorProfile?.let { Glide.with(this).load(dataManager.getProfileImageUrl()).into(it) }
        binding?.layoutTutorInfo?.btnTutorInfo?.setOnClickListener(::onProfileViewClick)
    }

    /**
     * Raises the student's hand. Once the session has started, it first posts an unmuted mic state
     * to the room. It then logs the tap, shows the "submitted" toast, sets HR_REQ and the active
     * flag, and tells the view model with the current raised flag and the new state.
     */
    fun onRaiseHandClicked() {
        Logger.d(
            "LiveSessionActivity",
            "onClickBottomMenu: isHandRaised: ${mLiveSessionViewModel.isHandRaised()}"
        )
        // notifyStudentState(false) sends a StudentMic message with isMute false.
        if (mLiveSessionViewModel.isSessionStarted()) notifyStudentState(false)
        Analytics.trackEvent(
            "live_class_hand_raise",
            hashMapOf<String, Any>("student_id" to dataManager.getStudentId()),
            this@LiveSessionActivity
        )
        showMessage(
            getString(R.string.hand_raise_request_has_been_submitted),
            R.drawable.ic_new_hand_raise_message
        )
        // HR_REQ is also one of the two states that isHandRaiseActive treats as active.
        val state = HandRaiseState.HR_REQ
        mLiveSessionViewModel.setHandRaiseState(state)
        mLiveSessionViewModel.setHandRaiseActive(true)
        mLiveSessionViewModel.notifyHandRaise(
            mLiveSessionViewModel.isHandRaised(),
            state
        )
    }

    /**
     * The time-exceeded dialog. showTimeExceededDialog replaces it on every call.
     */
    var dialog: AlertDialog2? = null
    var isAudioMuted = false
    /**
     * While true, onPlayerStateChanged ignores every state change. dismissSnackbar sets it around
     * stopPlayback, and restartExoPlayer clears it after a rebuild.
     */
    var isPlayerRestarting = false
    /**
     * The URL that initExoPlayer loads. showPlayer, initPlayer and initHlsPlayer write it before
     * the player is built, and restartPlayer replays it.
     */
    var exoPlayerURL = ""
    /**
     * Starts at -1. It is passed as a string to publishStream and as the id for the end-session
     * calls.
     */
    internal var lastSelectedIndex = -1

    // Observers
    fun observeViewModel() {
        // Observe HMS errors inside a coroutine
        mLiveSessionViewModel.hmsErrors().observe(this@LiveSessionActivity) { error ->
            lifecycleScope.launch(Dispatchers.Main) {
                // Each HMS error is handled in a coroutine on the main dispatcher, so it runs
                // after the LiveData callback returns.
                SessionStateCoroutine(error)
            }
        }

        // Observe room joined event
        mLiveSessionViewModel.roomJoined().observe(this@LiveSessionActivity) { roomModel ->
            if (isZeroLagLive()) {
                // Inside this branch isZeroLagLive() is already true, so this test reduces to
                // !isPollVisible and the host check below can never pass; callStartSession() runs
                // unless the poll is hidden and the user did not join as tutor.
                if (!isZeroLagLive() || !isPollVisible) {
                    if (!isZeroLagLive() && mLiveSessionViewModel.isHostSession()) {
                        // callStartSession starts the session through the view model, with the
                        // entity-based request unless the organisation check sends it through
                        // startSessionWithMode.
                        callStartSession()
                    } else if (!mLiveSessionViewModel.isJoinedAsTutor()) {
                        // Shows the video views if the view model already holds a tutor track; the
                        // room id is only logged.
                        setTutorVideoTrack(roomModel.roomId)
                    } else {
                        callStartSession()
                    }
                } else {
                    callStartSession()
                }
                // After the join, the poll flag is cleared here and in the view model, and the
                // bottom poll panel hides to match.
                isPollVisible = false
                mLiveSessionViewModel.isPollEnabled = false
                bottomPollSheet()
            } else {
                // Outside zero-lag, a join with the session timer running restarts the session
                // countdown.
                if (mLiveSessionViewModel.isTimerRunning) {
                    updateTimer()
                    runDelayed({
                        CurrentSessionTimer().start()
                    }, 0L)
                }
            }
        }

        // Observe stream URL from the HMS response, falling back to the second value of the pair
        mLiveSessionViewModel.streamUrl().observe(this@LiveSessionActivity) { liveUrl ->
            val streamUrl = liveUrl?.first?.data ?: liveUrl?.second
            // Both branches end in showPlayer. An empty result still reaches it; showPlayer stores
            // an empty URL and startPlayback returns at once.
            if (ViewUtils.isNotEmpty(streamUrl)) {
                showPlayer(streamUrl)
            } else {
                showPlayer(liveUrl?.second)
            }
        }

        // Observe room updates
        mLiveSessionViewModel.roomUpdated().observe(this@LiveSessionActivity) { roomUpdateModel ->
            val roomId = getRoomId()
            // Acts only when no room id is known yet and the update carries an HLS URL. The
            // session start is posted to the main dispatcher, and the publish or stream-live
            // branch below runs outside zero-lag.
            if (roomId.isNullOrEmpty() && roomUpdateModel.hlsUrlFromHMS != null) {
                Logger.d("LiveSessionActivity", "onRoomUpdatedModel Observe CallStartSession")
                lifecycleScope.launch(Dispatchers.Main) { callStartSession() }
                if (!isZeroLagLive()) {
                    if (!mLiveSessionViewModel.isSessionEnded()) {
                        try {
                            // Publishes with lastSelectedIndex as a string; it is "-1" until
                            // something sets it. If publishing throws, the HMS HLS URL is played
                            // in ExoPlayer instead.
                            mLiveSessionViewModel.publishStream(
                                lastSelectedIndex.toString(),
                                roomUpdateModel.hlsUrlFromHMS.toString()
                            )
                        } catch (e: Exception) {
                            showPlayer(roomUpdateModel.hlsUrlFromHMS)
                        }
                    } else {
                        mLiveSessionViewModel.isStreamLive = true
                        isBottomSheetUIReady()
                    }
                    // endLifeCycle only clears the view model's loading flag.
                    endLifeCycle()
                }
            }
        }

        // Each peer update arrives as a pair of type and peer and goes to the typed onPeerUpdate
        // overload.
        mLiveSessionViewModel.peerUpdates().observe(this@LiveSessionActivity) { (type, peer) -> onPeerUpdate(type, peer) }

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
            // On a reconnect state, the hand raise goes back to none and the active-session flag
            // is cleared. While the session has not ended, the tutor video source is dropped and
            // the session countdown restarts. The loader and progress are turned off in both
            // cases.
            mLiveSessionViewModel.handRaiseState = HR_NONE
            mLiveSessionViewModel.isActiveSession = false
            if (!mLiveSessionViewModel.isSessionEnded()) {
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
            // Hides the reconnecting view and shows the video container again.
            restoreSessionViews()
            // Dismiss the no-internet snackbar
            if (snackbar?.isShown == true && lastMessage == getString(R.string.no_internet_error)) {
                snackbar?.dismiss()
            }
            if (isZeroLagLive()) {
                mLiveSessionViewModel.apply {
                    // In zero-lag, the camera and mic flags are reloaded from the session state
                    // after a reconnect.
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
                // Connected, disconnected, ended and error events all end with the video container
                // shown and its placeholder hidden. Connect and disconnect also redo the
                // screen-share renderer when sharing is on.
                SessionEvent.ConnectedEvent -> {
                    if (mLiveSessionViewModel.isScreenSharing()) {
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
                    // New metadata is stored in the view model first, so checkHandRaise and the
                    // hand-raise view read the updated values.
                    mLiveSessionViewModel.updateMetaData(sessionEvent.value)
                    checkHandRaise(sessionEvent.value)
                }

                is SessionEvent.TutorEvent -> {
                    if (!isZeroLagLive()) {
                        // Tutor hand-raise events update the state only outside zero-lag.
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
        // Rebuilds the player from scratch. stopExoplayer saves the position and releases the old
        // player, initExoPlayer builds a new one for exoPlayerURL, and then the mute and
        // restarting flags are cleared.
        Logger.d("LiveSessionActivity", "restartExoPlayer: exoPlayerURL: $exoPlayerURL")
        destExoPlayer()
        initExoPlayer()

        isAudioMuted = false
        isPlayerRestarting = false
    }

    /**
     * Shows the "live class ended" warning. It cannot be cancelled by back or by touching outside;
     * its confirm button only dismisses it. A new AlertDialog2 replaces the field on every call.
     */
    fun showTimeExceededDialog() {
        val dialogMessage = getString(R.string.time_exceed_warning)
        val dialogTitle = getString(R.string.live_class_ended)
        val buttonPositive = getString(R.string.end_session)
        val listener = object : AlertDialog2.ConfirmDialogListener {
            override fun onConfirm(requestCode: Int) {
                dialog?.dismiss()
            }

            override fun onCancel(requestCode: Int) {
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
            if (!isShowing) {
                show()
            }
        }
    }

    /**
     * The disconnect dialog. showDisconnectDialog and showHmsStatus (for tutors) create it.
     * showHmsStatus updates it in place while it is set, and dismissNewDialogFragment dismisses
     * it.
     */
    private var meetingSession: DisconnectDialogFragment? = null
    /**
     * Session length taken from the existing-session data. onSessionTimerTick compares the seconds
     * left against this value minus 5.
     */
    var expectedDuration: Long = 0L
    /**
     * True while the time bar is being scrubbed, as set by setupTimeBar's listener through
     * setInSession.
     */
    internal var isInSession: Boolean = false
    /**
     * Set by applyOrientation. It decides the polls tab fragment, player resizing in
     * shouldResizePlayer, and the bottom gesture hint.
     */
    var isPortrait = false
    /**
     * Set to expectedDuration plus 300 whenever session data is applied, so 3600 gives 3900. In
     * zero-lag, each chat message lowers it by 1 while the session state is not 4.
     */
    private var connectionStartTime = 0L
    /**
     * leaveDialog, alertDialog and muteDialog are all built by createErrorDialog in observeError.
     * Their OK buttons close the session and finish the activity.
     */
    private var leaveDialog: AlertDialog? = null
    var alertDialog: AlertDialog? = null
    private var muteDialog: AlertDialog? = null
    /**
     * The dialog shown when the internet flow stops working. It is built once by
     * observeInternetFlowNotWorkingDialog through buildFallbackDialog.
     */
    private var removeParticipantDialog: AlertDialog? = null
    private var raiseHandDialog: AlertDialog? = null
    var participantAdapter: ParticipantAdapter? = null
    /**
     * Private flag with a same-named public function. setPollVisible keeps the view model's
     * isPollEnabled in step, while a few paths write the field directly.
     */
    private var isPollVisible: Boolean = false
    /**
     * Read from PARAM_IS_AGORA, defaulting to -1. It is passed on to the session calls, the end
     * screen and the view model's Agora flag.
     */
    private var agoraType: Int? = -1
    /**
     * Main-looper handler behind runDelayed, runWithDelay, runAfterDelay and performCleanUp.
     * unregisterReceivers removes everything still pending on it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    var entityName: String? = ""
    var paramList = ParamList()
    /**
     * Shared by the overlay timer and the chat message timer; the last one started owns this
     * field. showChatMessage cancels it before starting a new one.
     */
    private var countDownTimer: CountDownTimer? = null

    @Inject
    lateinit var sessionRepository: DataManager
    /**
     * -1 until getIntentData reads it from the extras or from the first of the param list's entity
     * ids.
     */
    private var entityId = -1
    /**
     * -1 means no session. initSession does nothing in that case, and getIntentData overwrites it
     * from LIVE_SESSION_ID or the param list.
     */
    private var sessionId = -1
    /**
     * onSessionTimerTick shows the session timer only when this is 1.
     */
    var currentPage: Int = 1
    /**
     * Tracks whether ExoPlayer is paused. goLive and refreshPlayerState update it, and
     * refreshPlaybackControls picks the play or pause icon from it.
     */
    private var isPlayerPaused = false
    private var isRecordingOn = false

    /**
     * Picks how to enter the session once permissions are in place; it returns early if there is
     * no session id or a poll is visible. On V3, a rejoining tutor fetches the running session and
     * then joins, and everyone else starts a session. Otherwise a tutor fetches the existing
     * session and then joins, and a student creates the session and joins when the
     * existing-session data arrives.
     */
    fun initSession() {
        Logger.d("LiveSessionActivity", "initSession: ")
        mLiveSessionViewModel.resetSession()
        if (sessionId != -1) {
            // The session name is the entity name plus the current time in the session date
            // format. Only the student create path uses it.
            val sessionName = entityName + " " + DateUtils2.formatTime(
                Calendar.getInstance().timeInMillis,
                DateFormats.SESSION_DATE_FORMAT
            )
            if (isPollVisible) {
                return
            }
            if (mLiveSessionViewModel.isV3Enabled()) {
                if (isTutor) {
                    if (paramList.rejoin) {
                        // A rejoining tutor fetches the running session before joining it
                        mLiveSessionViewModel.getExistingSessionV3Data().observe(this) { model ->
                            applyExistingSessionV3(model.existingData)
                            joinHMSSession()
                        }
                        mLiveSessionViewModel.getExistingSessionV3(paramList.entityType, sessionId, entityId)
                    } else {
                        startSession()
                    }
                } else {
                    startSession()
                }
            } else if (isTutor) {
                mLiveSessionViewModel.getExistingSessionData().observe(this) { model ->
                    applyExistingSession(model.existingData)
                    joinHMSSession()
                }
                mLiveSessionViewModel.getExistingSession(sessionId, agoraType)
            } else {
                // The student's observer ignores the data itself and only starts joinHMSSession,
                // on the main dispatcher.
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
                    agoraType ?: -1,
                    paramList
                )
            }
        }
    }

    /**
     * Jumps to the live edge. If playback was paused, it first shows the pause icon, resumes the
     * player and flips the paused flag. After the seek, it re-reads whether the player is playing
     * and refreshes the controls and the live tag.
     */
    fun goLive() {
        if (isPlayerPaused) {
            binding?.layoutControls?.ivPlayPause?.setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.ic_pause_new)
            )
            liveExoPlayer.play()
            isPlayerPaused = !isPlayerPaused
        }
        liveExoPlayer.seekTo(liveExoPlayer.getLiveEdgePosition())
        refreshPlayerState()
        restorePlayer()
    }

    /**
     * Uses the factory's dialog on tablets and ConfirmDialogFragment on phones, with the same
     * texts. Confirming only dismisses the dialog.
     */
    fun showRaiseHandDialog() {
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
        dialog.show(supportFragmentManager, getString(R.string.exit))
    }

    /**
     * Wraps the action so it is skipped when the activity is finishing by the time the delay ends.
     * Each call posts a new Runnable; removeCallbacks(this) inside it clears any copy of that same
     * Runnable still queued.
     */
    fun postDelayedIfAlive(action: () -> Unit, delay: Long) {
        mainHandler.postDelayed(object : Runnable {
            override fun run() {
                if (!isFinishing) action()
                mainHandler.removeCallbacks(this)
            }
        }, delay)
    }

    /**
     * Sets up the view model's time bar only once; later calls see the view model's flag and
     * return.
     */
    fun setupTimeBarIfNeeded() {
        if (!mLiveSessionViewModel.isTimeBarSetup()) {
            mLiveSessionViewModel.initTimeBar()
        }
    }

    /**
     * Underlines the polls tab in the portrait chat header and clears the other two tabs. It also
     * hides the keyboard and the polls title.
     */
    fun showPollPortrait() {
        Logger.d("LiveSessionActivity", "onClick: POLL-PORTRAIT")
        binding?.run {
            layoutPortraitChat?.apply {
                tvLiveSessionChatHeader.setBackgroundResource(0)
                tvLiveSessionCourse.setBackgroundResource(0)
                tvLiveSessionChatPolls.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
            }
        }
        hideKeyboard()
        binding?.tvPollsTitle?.also { hideView(it) }
    }

    /**
     * After 3 seconds the player controls are hidden; the per-second tick does nothing. Starting
     * this replaces whatever timer countDownTimer held.
     */
    fun startOverlayTimer() {
        countDownTimer = object : CountDownTimer(3000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                showPlayerControls(false)
            }
        }.start()
    }

    fun showDisconnectDialog() {
        // Showing a DialogFragment after the activity state has been saved throws, so the
        // disconnect dialog is not shown at all in that case.
        if (this.supportFragmentManager.isStateSaved)
            return

        val msg: String = getString(R.string.disconnecting)
        val dialog = DisconnectDialogFragment.newInstance(msg, "")
        meetingSession = dialog
        dialog?.show(supportFragmentManager, "LiveSessionActivity")
    }

    /**
     * Prepares the tutor's local renderer: fill scaling, stored in the view model as
     * "SCALE_ASPECT_FILL". Mirroring is on only for a tutor whose device type is 1. The renderer
     * is initialised with SharedEglContext.context as its EGL base context, and the view model
     * marks tutor video active.
     */
    fun initTutorSurfaceView() {
        Logger.d("@@@", "initTutorSurfaceView: ")
        binding?.tutorSurfaceView?.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        mLiveSessionViewModel.setScaleType("SCALE_ASPECT_FILL")

        if(isTutor)
        {
            if(mLiveSessionViewModel.getDeviceType() == 1)
                binding?.tutorSurfaceView?.setMirror(true)
        }

        binding?.tutorSurfaceView?.init(
            SharedEglContext.context,
            null
        )
        mLiveSessionViewModel.setTutorVideoActive(true)

    }

    /**
     * Only students load the session here. The load runs in a coroutine on the main dispatcher,
     * with the session id and agoraType.
     */
    fun loadSession() {
        if (!isTutor) {
            lifecycleScope.launch(Dispatchers.Main) {
                mLiveSessionViewModel.loadSession(sessionId, agoraType)
            }
        }
    }

    /**
     * Dismisses the participant list and every dialog this screen keeps a reference to, including
     * the disconnect dialog; a null one is skipped.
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

    /**
     * OK closes the session in the view model on the main dispatcher and then finishes the
     * activity unless it is already finishing. The second callback does nothing.
     */
    fun createErrorDialog(): AlertDialog {
        return DialogUtils.showOkDialog(
            this, R.string.ok, -1,
            {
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

    /**
     * Routes taps on the chat, people, settings, poll, hand-raise, course and player-control views
     * to onClick, which switches on the view id. Taps on the touch overlay go through a
     * GestureDetector: a double tap toggles full screen only while both side and bottom panels are
     * gone, and a single tap toggles the controls and hides the keyboard.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun setClickListeners() {
        Logger.d("LiveSessionActivity", "setClickListeners: ")
        binding?.apply {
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

            // A tap on the chat panel's background only hides the keyboard.
            layoutPortraitChat.root.setOnClickListener {
                hideKeyboard()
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
                    if (binding?.layoutSidePanel?.visibility == View.GONE
                        && binding?.layoutBottomPanel?.visibility == View.GONE
                    ) {
                        handleDoubleTap()
                    }
                    return true
                }

                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    Logger.d("LiveSessionActivity", "onSingleTapUp: ")
                    handleSingleTap()
                    hideKeyboard()
                    return super.onSingleTapUp(e)
                }
            })

        // The overlay's touch result is the detector's result, so a double tap is reported as
        // consumed.
        binding?.touchOverlay?.setOnTouchListener { _, event -> gestureDetector.onTouchEvent(event) }
    }

    /**
     * A null or empty URL returns at once. Otherwise the URL is played in a coroutine on the main
     * dispatcher, so liveExoPlayer must be initialised by then, as showPlayer makes sure.
     */
    fun startPlayback(exoPlayerUrl: String?) {
        Logger.d("LiveSessionActivity", "startPlayback: exoPlayerURL: $exoPlayerUrl")
        if (exoPlayerUrl.isNullOrEmpty()) return

        lifecycleScope.launch(Dispatchers.Main) {
            liveExoPlayer.playMediaUrl(exoPlayerUrl)
        }
    }

    fun dismissNewDialogFragment() {
        Logger.d("LiveSessionActivity", "dismissNewDialogFragment: ")
        meetingSession?.dismiss()
    }

    /**
     * Alias of mLiveSessionViewModel, read by the session and player helpers below.
     */
    private val liveSessionViewModel: LiveSessionViewModel get() = mLiveSessionViewModel
    /**
     * The poll countdown started by startPollTimer. stopSessionTimers and onPollTimeout cancel it.
     */
    private var pollCountdownTimer: CountDownTimer? = null
    /**
     * True when the session data's isSchedule field is 1.
     */
    var isRecordingStarted = false
    /**
     * Hides the controls 3 seconds after startAutoHideTimer. hideControls and stopSessionTimers
     * cancel it.
     */
    private var autoHideTimer: CountDownTimer? = null
    /**
     * Not the real keyboard state. It is the time bar flag set through setKeyboardVisible and read
     * by updateTimeBar.
     */
    private var isKeyboardVisible = false
    var batchCode: String? = ""
    /**
     * Read from PARAM_CAMERA_TYPE, defaulting to 0. switchCamera flips it between 0 and 1, and
     * applyCameraTypeState checks the back camera for 1 and the front camera for 0.
     */
    var cameraType = -1
    var isCameraRotating = false
    /**
     * True until the first initiateSession call, which runs the first-connect path and clears it.
     * isPresenterMode and updateVideoLayout read it.
     */
    private var isGridLayout = true

    /**
     * Builds a two-button dialog: the positive button retries, the negative button cancels.
     */
    fun buildFallbackDialog(): AlertDialog {
        // Retry runs initiateSession again on the main dispatcher. The negative button restarts
        // the player at once through retryPlayback(0L). createInternetFlowDialog returns this
        // dialog.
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

    /**
     * After 3 seconds both control layouts are hidden. Each call starts a new timer in
     * autoHideTimer.
     */
    fun startAutoHideTimer() {
        autoHideTimer = object : CountDownTimer(3000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                setControlsVisible(false)
            }
        }.start()
    }

    /**
     * After the base class dismisses the snackbar, playback is stopped in a coroutine with
     * isPlayerRestarting set, so any player state callback delivered during the stop is ignored by
     * onPlayerStateChanged.
     */
    override fun dismissSnackbar() {
        super.dismissSnackbar()
        lifecycleScope.launch(Dispatchers.Main, block = {
            isPlayerRestarting = true
            stopPlayback()
            isPlayerRestarting = false
        })
    }

    /**
     * Retry runs initiateSession again and Exit finishes the activity; both work on the main
     * dispatcher.
     */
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

    /**
     * Marks polls closed before the countdown starts. From then on, showPoll and
     * setupPollOnRejoin's result replay are skipped. The timer receives the activity to report
     * back to.
     */
    fun startPollTimer(duration: Long) {
        pollCountdownTimer = SessionCountDownTimer(duration, this@LiveSessionActivity).also {
            isPollClosed = true
            it.start()
        }
    }

    /**
     * Hides the live icon on the main dispatcher. releaseHlsPlayer calls it after stopping
     * ExoPlayer.
     */
    fun disposeHlsView() {
        Logger.d("LiveSessionActivity", "disposeHlsView")
        lifecycleScope.launch(Dispatchers.Main) {
            binding?.controlBar?.ivLiveIcon?.visibility = View.GONE
        }
    }

    /**
     * Same buttons and actions as buildHmsEndErrorDialog: retry re-runs initiateSession, exit
     * finishes.
     */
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
     * Copies the player's timeline into the time bar. When the stream is under 60 000 ms and the
     * keyboard flag is off, the bar's length is the current position, so it reads as full. For
     * example, duration 45 000 and position 40 000 give a length of 40 000 with the thumb at the
     * end. Otherwise the real duration is used.
     */
    fun updateTimeBar() {
        val player = liveExoPlayer
        val dvr = binding?.controlBar?.timeBar

        dvr?.let {
            if ((player.getDuration() < 60000) && !isKeyboardVisible) {
                it.setDuration(player.getCurrentPosition())
            } else {
                it.setDuration(player.getDuration())
            }
            it.setPosition(player.getCurrentPosition())
            it.setBufferedPosition(player.getBufferedPosition())
        }
    }

    /**
     * A single refresh on the main dispatcher, not a repeating loop.
     */
    fun startSeekUpdater() {
        lifecycleScope.launch(Dispatchers.Main) {
            updateTimeBar()
        }
    }

    /**
     * Removes whatever fragment is in the side container with an asynchronous commit and hides its
     * frame. sideMenuContainer is left as it is; disposeSideMenuFragment also hides that
     * container.
     */
    fun removeSideMenuFragment() {
        Logger.d("LiveSessionActivity", "disposeSideMenu: ")
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        if (fragment != null) {
            supportFragmentManager.beginTransaction().remove(fragment).commit()
            binding?.fragmentContainer?.hide()
        }
    }

    /**
     * The first call, while isGridLayout is true, only starts the first connect task and clears
     * the flag. Later calls are reconnects. Students get the "connected" toast, the loader hidden
     * and state refreshed at once, plus the delayed poll and network check. Then everyone gets a
     * posted step that rejoins and resyncs.
     */
    fun initiateSession() {
        Logger.d("LiveSessionActivity", "initiateSession: ")
        showHmsStatus(getString(R.string.Initiating_the_live_session))
        if (isGridLayout) {
            doAntMediaTask()
            isGridLayout = false
        } else {
            if (!isTutor) {
                // This block runs on the main thread in the activity's lifecycle scope. After
                // 3000 ms it restores a shown poll result, or clears
                // selectedOption, and then checks the network.
                lifecycleScope.launch(Dispatchers.Main) {
                    delay(3000)
                    val isPollShown=isPollResultShown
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
                // Runs right away, before the 3-second block above resumes.
                startSessionWithMessage(getString(R.string.connected))
                hideLiveClassStudentLoader()
                refreshSessionState()
            }
            // In zero-lag, the rejoin happens only while a poll is visible. Otherwise an active
            // ExoPlayer is paused and marked inactive, and the session is rejoined unless a
            // reconnect is already under way. The session state is synced in every case.
            runAfterDelay( {
                        if (isZeroLagLive()) {
                            if (isPollVisible) {
                                Logger.d("LiveSessionActivity", "observeInternetConnection: rejoining hms session")
                                liveSessionViewModel.setHmsJoinStatus("1")
                                rejoinSession()
                            }
                        } else if (liveSessionViewModel.isPlayerActive()) {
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

    /**
     * A tutor on HMS starts with the count text for one participant out of one, as the view model
     * formats it; students see no change.
     */
    fun setDefaultParticipantCount() {
        if (liveSessionViewModel.isHmsEnabled() && isTutor) {
            Logger.d("LiveSessionActivity", "setDefaultParticipantCountForTutor: inside if")
            binding?.controlBar?.tvParticipantCount?.text = liveSessionViewModel.getParticipantCountText(1, 1)
        }
    }

    /**
     * Saves the position and window index before releasing, so the next initExoPlayer can seek
     * back to them. The player's update jobs are cancelled in lifecycleScope and its view is
     * hidden. The media item list is cleared and replaced whether or not a player existed.
     */
    fun stopExoplayer() {
        Logger.d("LiveSessionActivity", "stopExoplayer: ")
        if (::liveExoPlayer.isInitialized) {
            pollStartTime = liveExoPlayer.getCurrentPosition()
            pollIndex = liveExoPlayer.getCurrentWindowIndex()
            liveExoPlayer.cancelUpdates(lifecycleScope)
            liveExoPlayer.release()
            binding?.playerView?.hide()
        }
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
        // While the player is restarting, every state change is ignored. IDLE prepares the player
        // again with the view model's HLS URL. ENDED stops playback only when the view model asks
        // for it. READY sets the default participant count for tutors. BUFFERING is only logged.
        if (!isPlayerRestarting) {
            when (playbackState) {
                Player.STATE_IDLE -> {
                    Logger.d("LiveSessionActivity", "onPlayerStateChanged: STATE_IDLE: $playbackState")
                    liveExoPlayer.preparePlayer(
                        lifecycleScope,
                        liveSessionViewModel.getHlsUrl(),
                        true
                    )
                }
                Player.STATE_ENDED -> {
                    Logger.d("LiveSessionActivity", "onPlayerStateChanged: STATE_ENDED: $playbackState")
                    if (liveSessionViewModel.shouldStopOnPlaybackEnd())
                        stopPlayback()
                }
                Player.STATE_BUFFERING -> {
                    Logger.d("LiveSessionActivity", "onPlayerStateChanged: STATE_BUFFERING: $playbackState")
                }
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

    /**
     * Hides playerView on the main dispatcher. releaseWebRtcPlayer calls it before releasing the
     * renderer.
     */
    fun disposeWebRtcView() {
        Logger.d("LiveSessionActivity", "disposeWebRtcView: ")
        lifecycleScope.launch(Dispatchers.Main) {
            binding?.playerView?.visibility = View.GONE
        }
    }

    /**
     * True only for HR_REQ and HR_ACC; any other state, or a null value, counts as inactive.
     */
    fun isHandRaiseActive() =
        liveSessionViewModel.getHandRaiseState().value == HandRaiseState.HR_REQ ||
                liveSessionViewModel.getHandRaiseState().value == HandRaiseState.HR_ACC

    /**
     * A tutor's button reads "end live" and a student's reads "leave". setupUi sets it, so it is
     * refreshed whenever the UI is set up again.
     */
    fun updateEndButtonText() {
        val stringResId = if (isTutor) R.string.end_live else R.string.leave
        binding?.controlBar?.tvEndSession?.text = getString(stringResId)
    }

    /**
     * Completes a camera flip only once the camera matching cameraType reports ready: 1 checks the
     * back camera, 0 the front. Until then isCameraRotating stays true, and any other value does
     * nothing.
     */
    fun applyCameraTypeState() {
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
        if (!liveSessionViewModel.isConnected() && !liveSessionViewModel.isConnecting()) {
            startAntMediaTask()
            liveSessionViewModel.setConnecting(true)
        }
    }

    /**
     * When the connection state says to use its stable flag, that flag decides. Otherwise the
     * LiveData value decides. A null connection state or null value counts as stable; for example,
     * no state at all returns true.
     */
    fun isConnectionStable(): Boolean {
        return when {
            liveSessionViewModel.getConnectionState()?.useStableFlag == true -> (liveSessionViewModel.getConnectionState()?.isStable == true)
            else -> liveSessionViewModel.getConnectionState()?.isStableLiveData?.value ?: true
        }
    }

    /**
     * Copies the existing-session data into the screen fields. A 3600-second session sets
     * connectionStartTime to 3900. isWeb 1 turns on full screen and isSchedule 1 marks recording
     * as started. The title reaches the control bar only when it is not empty.
     */
    fun applyExistingSession(data: ExistingData) {
        expectedDuration = data.expectedDuration
        connectionStartTime = expectedDuration + 300
        isFullScreen = data.isWeb == 1
        isRecordingStarted = data.isSchedule == 1
        entityName = data.title
        batchCode = data.batchCode
        liveSessionViewModel.setSessionType(data.type)
        liveSessionViewModel.setLocalLogEnabled(data.isLocalLogEnabled())
        data.streamKey?.let {
            liveSessionViewModel.setStreamKey(it)
        }
        if (entityName != "") {
            binding?.controlBar?.tvSessionTitle?.let {
                it.text = entityName
            }
        }
    }

    /**
     * onResume skips its resume work on the first call, which follows onCreate and onStart, and
     * then clears this.
     */
    var isFirstLoad = true
    /**
     * Read from PARAM_IS_TRIAL_CLASS and sent in the AnalyticsEvent when the session ends or is
     * left.
     */
    var isHostFlag: Boolean? = false

    /**
     * Moves the student from the zero-lag stream to the HLS player,
     * unless zero-lag is still active.
     */
    fun switchStudentToHls() {
        Logger.d("LiveSessionActivity", "switchStudentToHls: zeroLag?: ${mLiveSessionViewModel.isZeroLag()}")
        if (!mLiveSessionViewModel.isZeroLag()) {
            // Turns zero-lag and WebRTC off and publishes false to the WebRTC LiveData. It
            // releases the WebRTC renderer, starts the HLS player, and then posts the UI changes
            // for the rejoin.
            mLiveSessionViewModel.setZeroLag(false)
            mLiveSessionViewModel.setWebRtcEnabled(false)
            mLiveSessionViewModel.webRtcLiveData().postValue(false)
            releaseWebRtcPlayer()
            initHlsPlayer()
            runWithDelay({
                if (mLiveSessionViewModel.isHandRaiseActive())
                    setHandRaiseVisibility(true)
                binding?.layoutLiveControls?.ivScreenToggle?.visible()
                binding?.layoutLiveControls?.tvStatus?.hide()
                binding?.tvConnectionMessage?.visible()
                binding?.tvConnectionMessage?.text = getString(R.string.rejoining_the_live_session)
            }, 0)
        }
    }

    /**
     * Stops all countdowns first. A student sends a leave event for the entity. A tutor registers
     * an observer for the end response and then requests the end: the response dismisses the
     * dialogs, sends the analytics event and any shareability event on the application bus, and
     * finishes after 500 ms.
     */
    fun endLiveSession() {
        Logger.d("LiveSessionActivity", "endLiveSession: ")
        stopSessionTimers()
        if (mLiveSessionViewModel.isStudent()) {
            val entityEvent = LiveEntityEvent(paramList.entityName, sessionId)
            mLiveSessionViewModel.sendLeaveEvent(entityEvent)
        } else {
            mLiveSessionViewModel.endLiveClassResponse().observe(this) {
                getLoadingDialog()?.dismiss()
                baseDialog?.dismiss()
                leaveDialog?.dismiss()
                Logger.d("LiveSessionActivity", "insides endLiveSession tutor end: ")
                (application as ValmeraApplication).getEventBus().send(AnalyticsEvent(isHostFlag))
                it.data?.shareabilityDialog?.let { event ->
                    (application as ValmeraApplication).getEventBus().send(event)
                }
                delayedFinish(500L)
            }
            mLiveSessionViewModel.endLiveClass(sessionId, null, agoraType)
        }
    }

    /**
     * This function helps us to check whether we are showing the Live Session Fragment or not
     *
     * */
    fun isShowingLiveSessionFragment(): Boolean {
        // Visible means isVisible on the container; a null binding counts as not showing.
        val isShowing = binding?.liveSessionFragmentContainer?.isVisible == true
        Logger.d("LiveSessionActivity", "isShowingLiveSessionFragment: $isShowing")
        return isShowing
    }

    /**
     * This function is used to parse session data
     * @param sessionData contains session data
     * */
    fun setSessionData(sessionData: ExistingDataV3) {
        // The V3 version of applyExistingSession: same duration, full-screen, recording, title and
        // stream key handling. The session type is mapped through ShareHelper, and the title goes
        // to the live controls instead of the control bar.
        sessionData.run {
            this@LiveSessionActivity.expectedDuration = this.expectedDuration
            connectionStartTime = this@LiveSessionActivity.expectedDuration + 300L
            isFullScreen = this.isWeb == 1
            isRecordingStarted = this.isSchedule == 1
            entityName = this.title
            this@LiveSessionActivity.batchCode = this.batchCode
            this.type?.let {
                mLiveSessionViewModel.setSessionType(ShareHelper.getInstance().getEntityTypeValue(it))
            }
            mLiveSessionViewModel.setLocalLogEnabled(this.isLocalLogEnabled)
            this.streamKey?.let { mLiveSessionViewModel.setStreamKey(it) }
        }

        if (entityName != "")
            binding?.layoutLiveControls?.tvTitle?.text = entityName
    }

    /**
     * Students only. The view switch runs in a coroutine on the main dispatcher.
     */
    fun switchStudentViewToZeroLagLive() {
        Logger.d("LiveSessionActivity", "switchStudentViewToZeroLagLive: ")
        if (!isTutor) {
            lifecycleScope.launch(Dispatchers.Main) {
                ZeroLagViewSwitch(this@LiveSessionActivity).run()
            }
        }
    }

    /**
     * finish() runs right away through closeActivity, while the finishing coroutine runs later on
     * the main dispatcher. Before that, the analytics event is sent and the session cache cleared.
     * onSessionLeft marks the session ended unless the exit was forced.
     */
    fun exitSession(isForcefulKill: Boolean) {
        lifecycleScope.launch(Dispatchers.Main) {
            FinishActivityCoroutine(this@LiveSessionActivity).invoke()
        }
        (application as ValmeraApplication).getEventBus().send(AnalyticsEvent(isHostFlag))
        LiveSessionCache.clear()
        if (!isForcefulKill) {
            onSessionLeft()
        }
        closeActivity()
    }

    /**
     * This function helps us to check whether the snackbar is currently showing
     * the `Waiting for video`, `No Internet` or `Tutor facing connectivity issues` message
     * */
    fun isShowingConnectivitySnackbar(): Boolean {
        // Only snackbar3 and lastMessage are checked. A snackbar counts only while it is shown and
        // its text is one of the three connectivity strings.
        return (snackbar3?.isShown == true && lastMessage == getString(R.string.waiting_for_video)) ||
                (snackbar3?.isShown == true && lastMessage == getString(R.string.no_internet_error)) ||
                (snackbar3?.isShown == true && lastMessage == getString(R.string.tutor_facing_connectivity_issues))
    }

    /**
     * Switches to the windowed layout. The side panel and controls come back, and the video
     * container is pinned between the parent's start and the side panel with a 16 dp margin on
     * every side and rounded corners. Fill scaling is stored by name in the view model and applied
     * to the renderer.
     */
    fun setFitScreenView() {
        Logger.d("LiveSessionActivity", "setFitScreenView: ")
        binding?.sidePanel?.visible()
        resetVideoLayout()
        showBottomControls(true)
        showTopControls(true)
        binding?.layoutLiveControls?.root?.visible()
        binding?.layoutLiveControls?.ivScreenToggle?.setImageDrawable(
            ViewHelper.getDrawable(
                resources,
                R.drawable.ic_new_maximize,
                null
            )
        )
        val marginVal = DisplayUtils.dpToPx(16f)
        binding?.videoContainer?.apply {
            val params = (layoutParams as ConstraintLayout.LayoutParams)
            params.startToStart = binding?.parentLayout?.id!!
            // With width 0 in a ConstraintLayout, the width comes from these start and end
            // constraints, so the video ends where the side panel starts.
            params.endToStart = binding?.sidePanel?.id!!
            params.topToTop = binding?.parentLayout?.id!!
            params.bottomToBottom = binding?.parentLayout?.id!!
            params.height = ConstraintLayout.LayoutParams.MATCH_PARENT
            params.width = 0
            params.marginStart = marginVal
            params.marginEnd = marginVal
            params.topMargin = marginVal
            params.bottomMargin = marginVal
            layoutParams = params
            setBackgroundResource(R.drawable.less_rounded_corners)
        }

        val type = RendererCommon.ScalingType.SCALE_ASPECT_FILL
        mLiveSessionViewModel.setScalingType(type.name)
        binding?.surfaceViewRenderer?.setScalingType(type)
    }

    /**
     * Shows the hand raise view; stops the zero-lag view first when it is active.
     * */
    fun switchToHandRaiseView() {
        // Runs in lifecycleScope. An active zero-lag view is stopped first, then the hand-raise
        // container is shown. The local renderer appears only when the camera flag is on.
        Logger.d("LiveSessionActivity", "switchToHandRaiseView: isWebRtc requested:")
        lifecycleScope.launch {
            if (mLiveSessionViewModel.isZeroLagViewActive()) stopZeroLagView()
            showHandRaiseView()
            if (mLiveSessionViewModel.mediaState().cam)
                binding?.surfaceViewRenderer?.visible()
            binding?.layoutLiveControls?.ivScreenToggle?.visible()
            binding?.layoutLiveControls?.tvStatus?.hide()
        }
    }

    fun isTutorSession(): Boolean = isTutor

    /**
     * Switches to full screen. The tap is tracked, the side panel and live controls are hidden,
     * the video container fills the parent with no margins and a black background, and the
     * minimize icon is set.
     */
    fun setFullScreenView() {
        Logger.d("LiveSessionActivity", "setFullScreenView: ")
        mLiveSessionViewModel.analyticsTracker()
            ?.track(AnalyticsTracker.ClickSource.FULLSCREEN, mLiveSessionViewModel.sessionAnalyticsInfo())
        binding?.sidePanel?.gone()
        applyVideoVisibility()

        binding?.layoutLiveControls?.ivScreenToggle?.setImageDrawable(
            ViewHelper.getDrawable(
                resources,
                R.drawable.ic_new_minimize,
                null
            )
        )
        binding?.layoutLiveControls?.root?.gone()

        binding?.videoContainer?.apply {
            val params = (layoutParams as ConstraintLayout.LayoutParams)
            params.startToStart = binding?.parentLayout?.id!!
            params.endToEnd = binding?.parentLayout?.id!!
            params.topToTop = binding?.parentLayout?.id!!
            params.bottomToBottom = binding?.parentLayout?.id!!
            // endToStart has to be unset, because the fit-screen layout tied it to the side panel;
            // leaving it set would keep the video short of the panel.
            params.endToStart = ConstraintLayout.LayoutParams.UNSET
            params.height = ConstraintLayout.LayoutParams.MATCH_PARENT
            params.width = ConstraintLayout.LayoutParams.MATCH_PARENT
            params.marginStart = 0
            params.marginEnd = 0
            params.topMargin = 0
            params.bottomMargin = 0
            layoutParams = params
            setBackgroundResource(0)
            setBackgroundColor(resources.getColor(R.color.black))
        }
    }

    /**
     * Shows the required-permission text for the duration value 1 and closes the screen.
     */
    fun onPermissionDenied() {
        showToast(getString(R.string.required_permission), 1)
        closeActivity()
    }

    fun closeActivity() {
        finish()
    }

    private var periodicIntervalMs = 7000L


    /**
     * Registers the observer for the join response that matches the session version, then sends
     * the join with the param list. Either response is handled by its handler. The student loader
     * is hidden when the response carries an HLS URL. A null v1 response only skips the handler.
     */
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

                if(ViewUtils.isNotEmpty(joinHMSSessionResponseModel?.data?.hlsUrl)) {
                    hideLiveClassStudentLoader()
                }
            }
        }

        mLiveSessionViewModel.joinHmsSession(
            paramList
        )
    }

    // isMenuVisible: 0 shows the menu controls, 1 hides them
    fun setMenuVisibility(isMenuVisible: Int, withoutLayoutChanges: Boolean) {
        Logger.d(TAG, "setMenuVisibility: $isMenuVisible")

        when (isMenuVisible) {
            0 -> {
                binding?.tvSessionAction?.let(ViewUtils::show)
                binding?.tvSessionInfo?.let(ViewUtils::show)
                viewBottomGestureIfNeeded()
                binding?.tvShowControls?.let(ViewUtils::hide)
                binding?.surfaceViewRenderer?.let(ViewUtils::show)
                binding?.controlBar?.apply {
                    ivAspectRatio.let(ViewUtils::hide)
                    tvAspectRatio.let(ViewUtils::hide)
                    ivVideoQuality.let(ViewUtils::hide)
                    ivMuteStatus.let(ViewUtils::show)
                    ivVideoStatus.let(ViewUtils::show)
                    tvWifiQuality.let(ViewUtils::show)
                    tvLiveTag.let(ViewUtils::hide)
                    ivDots.let(ViewUtils::show)
                }
                notifyStudentState(false)
                binding?.tvStatusMessage?.let(ViewUtils::hide)
            }
            1 -> {
                Logger.d(TAG, "setMenuVisibility: hiding handraise icons")
                binding?.handRaiseLayout?.visibility = View.GONE
                binding?.controlBar?.ivVideoStatus?.let(ViewUtils::hide)
                binding?.controlBar?.ivHandRaise?.let(ViewUtils::hide)
                // When the caller passes true, the stream layout is left alone;
                // onRenderedFirstFrame does that.
                if (withoutLayoutChanges.not()) updateStreamLayout()

                binding?.controlBar?.ivAspectRatio?.let(ViewUtils::show)
                binding?.controlBar?.tvAspectRatio?.let { it.visibility = View.INVISIBLE }
                binding?.tvSessionAction?.let(ViewUtils::hide)
                binding?.tvSessionInfo?.let(ViewUtils::hide)
                binding?.tvShowControls?.let(ViewUtils::show)
                // With video quality enabled, the live tag shows once HLS is off or the stream has
                // started. Before that, a muted state is posted and the empty-stream views are
                // hidden if the stream is active. With quality disabled, the quality button hides
                // and the live tag shows.
                if (mLiveSessionViewModel.isVideoQualityDisabled().not()) {
                    if (mLiveSessionViewModel.isHlsEnabled().not() || mLiveSessionViewModel.isStreamStarted()) {
                        binding?.controlBar?.tvLiveTag?.let(ViewUtils::show)
                        notifyStudentState(false)
                    } else if (binding?.controlBar != null) {
                        notifyStudentState(true)
                        hideEmptyStreamViewIfNeeded()
                    }
                } else {
                    binding?.controlBar?.apply {
                        ivVideoQuality.let(ViewUtils::hide)
                        tvLiveTag.let(ViewUtils::show)
                    }
                }
                hideMicStatus()
                binding?.controlBar?.tvWifiQuality?.let { it.visibility = View.INVISIBLE }
                if (DeviceUtils.isTablet(resources))
                    binding?.controlBar?.ivDots?.let(ViewUtils::hide)
            }
        }

        // For HMS sessions, the session action shows only for tutors, and the info and
        // show-controls views are hidden whichever branch ran above.
        if (mLiveSessionViewModel.isHmsSession().not()) return
        if (isTutor) binding?.tvSessionAction?.let(ViewUtils::show)
        else binding?.tvSessionAction?.let(ViewUtils::hide)
        binding?.tvSessionInfo?.let(ViewUtils::hide)
        binding?.tvShowControls?.let(ViewUtils::hide)
    }

    /**
     * Shows the settings hint as a short toast and finishes the activity.
     */
    fun showPermissionDeniedMessage() {
        val message = getString(R.string.enable_permissions_from_settings)
        showToast(message, Toast.LENGTH_SHORT)
        finish()
    }

    /**
     * The first decoded frame removes every loader and placeholder, shows the controls with their
     * auto-hide countdown, and switches the menu to stream mode without changing the layout.
     */
    override fun onRenderedFirstFrame() {
        Logger.d(TAG, "initExoPlayer: onRenderedFirstFrame: ")
        binding?.tvLoadingMessage?.let(ViewUtils::hide)
        binding?.loaderView?.visibility = View.GONE
        binding?.placeholderView?.visibility = View.GONE
        hidePlayerLoader()
        showVideoControls()
        setMenuVisibility(1, true)
    }

    fun showMessage(tag: String, watermarkType: Int? = null) {
        lifecycleScope.launch(Dispatchers.Main) {
            Toast.makeText(this@LiveSessionActivity, tag, watermarkType ?: Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The toast is posted to the main dispatcher, so this can be called from any thread the
     * lifecycle scope allows.
     */
    fun showToast(message: String, duration: Int) {
        lifecycleScope.launch(Dispatchers.Main) {
            Toast.makeText(this@LiveSessionActivity, message, duration).show()
        }
    }

    // Acts on every 5-second mark of "mm:ss", skipping whole minutes
    fun monitorSessionMinutes(sessionTime: String) {
        // Expects "mm:ss". "12:35" is 755 seconds: its seconds are not 0 and 755 is a multiple of
        // 5, so it is checked once. "13:00" returns because its seconds are 0. The same total is
        // not checked twice. A tutor alone in the peer list, with a size of 1 or less, gets the
        // no-attendees warning. Malformed text is logged.
        try {
            val sTime = sessionTime.split(":")
            val mins = sTime[0].trim().toInt()
            val secs = sTime[1].trim().toInt()
            val totalSecs = mins.times(60).plus(secs)

            if (secs == 0 || totalSecs % 5 != 0) return
            if (mLiveSessionViewModel.getLastMonitoredTime() == totalSecs) return

            mLiveSessionViewModel.setLastMonitoredTime(totalSecs)
            if (AppServices.getInstance().getPeerList().size <= 1) {
                Logger.d(TAG, "monitorSessionPeriodically: no-attendees")
                showNoAttendeesWarning()
            }

        } catch (e: Exception) {
            Logger.e(TAG, "monitorSessionPeriodically: ERROR: ${e.message}")
        }
    }

    fun monitorSessionSeconds(sessionTime: String) {
        // Reads the third ":" field as seconds, so it expects "hh:mm:ss". "01:02:15" gives 15, a
        // multiple of 5 that differs from the last monitored value, so the control bar is hidden.
        // Text with fewer fields throws, and the exception is logged.
        try {
            val sTime = sessionTime.split(":")
            val secs = sTime[2].trim().toInt()

            if (secs % 5 != 0) return
            if (mLiveSessionViewModel.getLastMonitoredTime() == secs) return

            binding?.controlBar?.root?.let(ViewUtils::hide)

        } catch (e: Exception) {
            Logger.e(TAG, "monitorSessionPeriodically: ERROR: ${e.message}")
        }
    }

    /**
     * Acts only while the session is live. A tutor on HMS mutes the SDK's audio directly; a tutor
     * on another path goes through the view model. For a student, the argument is not used: the
     * mute flag stored in the view model is posted to the room.
     */
    fun setMuteStatus(isMuted: Boolean) {
        if (mLiveSessionViewModel.isSessionLive()) {
            Logger.d(TAG, "setMuteStatus onClick: MUTE STATUS $isMuted")
            if (isTutor) {
                if (mLiveSessionViewModel.isHmsSession()) AppServices.getInstance().muteAudio(isMuted)
                else mLiveSessionViewModel.updateTutorMuteStatus(isMuted)
            } else postStudentAudioStatus(mLiveSessionViewModel.isStudentAudioMuted())
        }
    }

    /**
     * A true argument hides ivMic and false shows it.
     */
    fun setMicIconVisible(showMicIcon: Boolean) {
        if (showMicIcon) binding?.ivMic?.let(ViewUtils::hide)
        else binding?.ivMic?.let(ViewUtils::show)
    }

    /**
     * A true argument hides ivCamera and refreshes the session state; false only shows the icon.
     */
    fun setCameraIconVisible(showCameraIcon: Boolean) {
        if (showCameraIcon) {
            binding?.ivCamera?.let(ViewUtils::hide)
            refreshSessionState()
        } else binding?.ivCamera?.let(ViewUtils::show)
    }

    /**
     * Only ExoPlaybackException is handled. A source error rebuilds the player when retries are
     * enabled and the session is live. A renderer error waits 2 seconds and restarts the player
     * unless a restart is running or the session has ended. Unexpected and remote errors are only
     * logged.
     */
    override fun onPlayerError(error: PlaybackException) {
        if (error !is ExoPlaybackException) return

        when (error.type) {
            ExoPlaybackException.TYPE_SOURCE -> {
                Logger.e(
                    TAG,
                    "onPlayerError: TYPE_SOURCE: ${error.sourceException.message}"
                )
                if (mLiveSessionViewModel.isPlayerRetryEnabled() && mLiveSessionViewModel.isSessionLive()) {
                    liveExoPlayer.initPlayer(lifecycleScope, mLiveSessionViewModel.isHlsEnabled(), true)
                }
            }

            ExoPlaybackException.TYPE_RENDERER -> {
                Logger.e(
                    TAG,
                    "onPlayerError: TYPE_RENDERER: ${error.rendererException.message}"
                )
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

    /**
     * The lazy instance keeps one chat fragment for the whole screen, so the visibility checks and
     * the side panel always refer to the same object.
     */
    private fun getChatFragment(): LiveChatFragment = chatFragmentLazy.value
    private val chatFragmentLazy = lazy { LiveChatFragment() }

    /**
     * A positive unread count shows the badge while the chat is closed, capped at "99+" (150 shows
     * as "99+", 42 as "42"). With the chat open, the count is reset. A count of zero or less hides
     * the badge and marks it cleared.
     */
    fun observeChatCount() {
        Logger.d(TAG, "observeChatCount: ")
        AppServices.getInstance().getChatCount().observe(
            this
        ) { messageCount ->
            if (messageCount > 0) {
                if (getChatFragment().isVisible.not()) {
                    binding?.tvChatCount?.let(ViewUtils::show)
                    if (messageCount > 99) {
                        binding?.tvChatCount?.text = "99+"
                        setChatCountText("99+")
                    } else {
                        binding?.tvChatCount?.text = messageCount.toString()
                        setChatCountText(messageCount.toString())
                    }
                } else AppServices.getInstance().resetChatCount()

            } else {
                if (messageCount > 99) binding?.tvChatCount?.text = "99+"
                else binding?.tvChatCount?.text = messageCount.toString()
                binding?.tvChatCount?.let(ViewUtils::hide)
                isChatCountCleared = true
            }
        }
    }

    // ViewModel


    fun setObservers() {
        // Runs its body only once per activity. onResume calls it again, and the guard keeps the
        // observers from being registered twice.
        Logger.d(TAG, "setObservers: ")
        if (observersSet) return
        observersSet = true
        // Poll options, poll results, hand-raise state and room metadata are observed only when
        // the user is not a tutor.
        if (!mLiveSessionViewModel.isTutor()) {
            mLiveSessionViewModel.getOptionData().observe(this) {
                handleOptionData(it)
            }
            mLiveSessionViewModel.getPollResults().observe(this) { it.options?.let { options -> showPollOptions(options) } }
            mLiveSessionViewModel.getHandRaiseState().observe(this) {
                handleHandRaiseState(it)
            }

            // Room metadata: blocked students, hand raise, mic, camera and chat
            mLiveSessionViewModel.getMetaDataValues().observe(this) {
                var isBlockedStudent = false
                it?.blocked?.apply {
                    // A student counts as blocked when the metadata's blocked collection contains
                    // the user id as a string.
                    isBlockedStudent = this.contains("${getDataManager().getUserId()}")
                    Logger.d(TAG, "isBlockedStudent: $isBlockedStudent  isHandRaisingFeatureAvailable ${mLiveSessionViewModel.isHandRaisingFeatureAvailable()}")
                    // Outside zero-lag, a blocked student, or a room without the hand-raise
                    // feature, gets hand raise disabled and its button dimmed. An allowed student
                    // sees the icon only if the hand-raise layout is already visible.
                    if (!isZeroLagLive()) {
                        if (!isBlockedStudent) {
                            if (mLiveSessionViewModel.isHandRaisingFeatureAvailable()) {
                                layoutBinding?.apply {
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
                // The OR keeps hand raise enabled once any update turned it on. A later metadata
                // update with hr false leaves it true.
                mLiveSessionViewModel.setHandRaiseEnabled(it.hr || mLiveSessionViewModel.isHandRaiseEnabled())
                // The hand-raise icon is shown only when hr is on, the student is not blocked, the
                // layout is visible and the feature is available. Every other case resets the hand
                // raise to none.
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
                // Outside zero-lag, the chat flag becomes a chat-enabled or chat-disabled event on
                // the Rx bus.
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
        // "ChatFragment" hides the keyboard and "RoomFragment" hides the room icon; every change
        // then refreshes the bottom bar.
        mLiveSessionViewModel.getVisibleFragment().observe(this) {
            if (it == "ChatFragment") hideKeyboard()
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
            // A missing metadata id counts as -1, and then nothing happens.
            val id = it?.metaData?.id ?: -1
            if (id != -1) {
                // Opens the course details screen with the id as the first parameter and "1" as
                // the fifth. The session is then left at once with a forced exit.
                val deeplink = DeeplinkModel().also {
                    it.screen = "COURSE_DETAILS"
                    it.paramOne = id.toString()
                    it.paramFive = "1"
                }
                DeeplinkHandler.openDeeplink(this, deeplink, null)
                leaveSession(0, true)
            }
        }

        mLiveSessionViewModel.getReloadEvent().observe(this) {
            mLiveSessionViewModel.reloadSession()
        }

        mLiveSessionViewModel.getSessionCourseDetails().observe(this) {
            // The course timer and info show only when the view model enables the course timer and
            // does not hide it.
            mLiveSessionViewModel.setCourse(it.data.course)
            if (mLiveSessionViewModel.isCourseTimerEnabled() && !mLiveSessionViewModel.isCourseTimerHidden()) {
                layoutBinding?.tvTimer?.show()
                layoutBinding?.sessionInfo?.tvInfo?.show()
            }
        }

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
                else hideKeyboard()
            }
        })

        // The start succeeds when the response text contains "success". The analytics tracker uses
        // the session id if it is valid against 0, otherwise the default session id.
        mLiveSessionViewModel.getStartSessionResponse().observe(this) { result ->
            Logger.d(TAG, "callStartSession: startSessionResponse")
            if (result.contains("success")) {
                onSessionStarted()
                setupSessionViews()
                mLiveSessionViewModel.getSessionId()?.let { id ->
                    val finalId = if (id.toInt().isValid(0)) {
                        id.toInt().toString()
                    } else {
                        "${mLiveSessionViewModel.getDefaultSessionId()}"
                    }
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
                    mLiveSessionViewModel.getAnalyticsTracker()?.stopTracking()
                    binding.root.show()
                    var tickCount = 1

                    startCountdown(TimeFormatter.formatMillis(duration * 1000)) { time ->
                        tickCount++
                        binding.tvTimer.text = time
                    }
                }
            }
        }
        // Every time-over event shows a new end dialog; this activity is set as its listener right
        // after show.
        mLiveSessionViewModel.getLiveClassTimeOver().observe(this) {
            LiveClassEndDialog.newInstance(it).apply {
                show(this@LiveSessionActivity.supportFragmentManager, LiveClassEndDialog.getDialogTag())
                setActionListener(this@LiveSessionActivity)
            }
        }
        // Launches the live-events coroutine in lifecycleScope; observeLiveEvents launches it as
        // well.
        observeLiveSessionEvents()
    }

    // dataManager is BaseActivity's injected field.

    @Inject
    lateinit var compositeDisposable: CompositeDisposable

    /**
     * Reused for every result: applyPollResults clears it and fills it again, and
     * getPollResultCount reports its size.
     */
    var pollResults: ArrayList<PollResultData> = arrayListOf()

    /**
     * Puts the video message for the camera flag into the mute status text. The tutor's AV card is
     * shown only when the camera is off.
     */
    fun applyCamStatus(metaData: HMSMetaDataValues) {
        setStatusText(getMuteStatusMessage(metaData.cam, hasVideo = true))
        Log.i("LiveSessionActivity", "3")
        handleTutorAudioVideoStatusVisibility(!metaData.cam)
    }

    fun observeError() {
        Logger.d("LiveSessionActivity", "observeError: ")
        // The dialogs are built before the observers below, because those observers show their
        // messages inside them.
        leaveDialog = createLeaveDialog()
        alertDialog = createAlertDialog()
        muteDialog = createMuteDialog()

        // An empty or null message is replaced by the generic "try again" text. Zero-lag shows it
        // in the leave dialog; otherwise the session error path shows it in the alert dialog or as
        // a snackbar.
        mLiveSessionViewModel.getErrorMessage().observe(this) {
            var errMessage = it
            if (errMessage.isNullOrEmpty()) {
                errMessage = getString(R.string.something_went_wrong_try_again)
            }
            if (isZeroLagLive()) {
                leaveDialog?.let { dialog ->
                    DialogUtils.showMessage(dialog, errMessage)
                }
            } else {
                showSessionError(errMessage)
            }
        }

        mLiveSessionViewModel.getAlertErrorMessage().observe(this) {
            var errMessage = it
            if (errMessage.isNullOrEmpty()) {
                errMessage = getString(R.string.something_went_wrong_try_again)
            }
            alertDialog?.let { dialog -> DialogUtils.showMessage(dialog, errMessage) }
        }

        // Code 0 is a failed join and marks it in the view model. Code 1 is a failed start and
        // also leaves the HMS room. Code 2 is a failed end. In zero-lag, each shows its message in
        // a dialog and stops the loaders; otherwise the session error dialog shows it.
        mLiveSessionViewModel.getErrorResponses().observe(this) {
            when (it.code) {
                0 -> {
                    mLiveSessionViewModel.setJoinFailed(true)
                    if (isZeroLagLive()) {
                        leaveDialog?.let { dialog ->
                            DialogUtils.showMessage(
                                dialog,
                                if (it.message.isNonEmpty()) it.message else getString(R.string.failed_to_join_the_live_session)
                            )
                        }
                        handleSessionFailure()
                    } else {
                        showSessionErrorDialog(it.code, it.message.isNonEmpty().let { returnMessage -> if (returnMessage) it.message else getString(R.string.failed_to_start_the_live_session) })
                    }
                }
                1 -> {
                    if (isZeroLagLive()) {
                        leaveDialog?.let { dialog ->
                            DialogUtils.showMessage(dialog,
                                if (it.message.isNonEmpty()) it.message else getString(R.string.failed_to_start_the_live_session)
                            )
                        }
                        handleSessionFailure()
                    } else {
                        showSessionErrorDialog(it.code, it.message.isNonEmpty().let { returnMessage -> if (returnMessage) it.message else getString(R.string.failed_to_start_the_live_session) })
                    }
                    // Leaving the HMS room is guarded by try/catch, so a failure there only prints
                    // its stack trace.
                    try {
                        if (mLiveSessionViewModel.isHmsSession().isTrue()) {
                            Logger.d("LiveSessionActivity", "Remove HMS SDK On Error")
                            disconnectHms(0L, removeHmsSdk = true)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                2 -> {
                    if (isZeroLagLive()) {
                        muteDialog?.let { dialog ->
                            DialogUtils.showMessage(
                                dialog,
                                if (it.message.isNonEmpty()) it.message else getString(R.string.failed_to_end_the_live_session)
                            )
                        }
                        handleSessionFailure()
                    } else {
                        showSessionErrorDialog(it.code, it.message.isNonEmpty().let { returnMessage -> if (returnMessage) it.message else getString(R.string.failed_to_start_the_live_session) })
                    }
                }
            }
        }

    }

    /**
     * Rebuilds pollResults from the HMS result: one entry per option, with its index, percentage
     * and selection count. populatePollResults then merges them into createdPoll.
     */
    fun applyPollResults(data: PollResultDataHMS) {
        if (pollResults.size > 0)
            pollResults.clear()

        for (option in data.options) {
            pollResults.add(PollResultData(option.index, option.percent, option.selection))
        }

        populatePollResults(pollResults)

    }

    fun startCameraOptionUpdate() {
        if (!isRecordingOn) {
            lifecycleScope.launch(Dispatchers.Main) {
                withContext(Dispatchers.Main) {
                    isRecordingOn = true
                }
            }
            isRecordingOn = false
        }
    }

    /**
     * Only a loss of internet acts: the connectivity check runs, and zero-lag marks the poll
     * visible and internet lost, while other modes mark the connection lost. The connected flag is
     * copied on every change.
     */
    fun observeInternetConnection() {
        Logger.d("LiveSessionActivity", "observeInternetConnection: ")
        mLiveSessionViewModel.getConnectivity()?.internetAvailable?.observe(this) {
            mLiveSessionViewModel.setConnected(mLiveSessionViewModel.getConnectivity()?.isConnected == true)
            if (!it) {
                runAfterDelay({ runInternetFlow() }, 0L)
                if (isZeroLagLive()) {
                    setPollVisible(true)
                    mLiveSessionViewModel.setInternetLost(true)
                } else {
                    mLiveSessionViewModel.setConnectionLost(true)
                }
            }
        }
    }

    /**
     * With no results, each option gets a zeroed entry with index "0", "1" and so on. Every option
     * is then labelled "A.", "B."... and takes the percentage and selection count of the result
     * whose index matches its own. For example, result index "2" with 40.0 and 3 fills the option
     * whose index is "2".
     */
    fun populatePollResults(data: ArrayList<PollResultData>) {
        var index = 0

        if (data.size == 0) {
            createdPoll?.optionList?.forEach {
                data.add(PollResultData(index.toString(), 0f, 0))
                index += 1
            }
        }

        // Options are labelled "A.", "B.", "C.", ...
        index = 65

        var newPollResult: PollResultData? = null

        createdPoll?.optionList?.let { options ->
            options.forEach {
                it.name = index.toChar().toString() + '.'

                for (poll in data) {
                    if (poll.index == it.index) {
                        newPollResult = poll
                        break
                    }
                }

                newPollResult?.let { result ->
                    it.percent = result.percent
                    it.selection = result.selection
                }

                index += 1
                index = index.toChar().code
                // Resetting means an option with no matching result keeps its previous values
                // rather than the last option's.
                newPollResult = null
            }

            getNetworkQualityDelegate().setActive(false)
            // The poll is pushed to the view model with true after the network quality view is
            // deactivated; this only happens when createdPoll has options.
            mLiveSessionViewModel.setPollData(createdPoll, true)
            Log.i("LiveSessionActivity", "setPollResult: Poll Result Data ==> $createdPoll")
        }
    }

    fun checkPollStatus() {
        // A status of "1" with no answer yet sends a list update on the session manager's Rx bus
        // with position 0 and the current user count.
        if (mLiveSessionViewModel.getPollStatus() == "1") {
            if (!mLiveSessionViewModel.isPollAnswered()) {
                LiveSessionManager.getInstance().getRxBus()
                    .send(ListUpdateEvent(0, LiveSessionManager.getInstance().getUserList().size))
            }
        }
    }

    /**
     * HR_REQ and HR_ACC set the raised flag (false and true) and their icons. Any other state
     * clears it and restores the default icon. If the room metadata has hand raise off, hand raise
     * is disabled and the view refreshed.
     */
    fun updateHandRaiseStatus(state: HandRaiseState) {
        when (state) {
            HandRaiseState.HR_REQ -> {
                mLiveSessionViewModel.setHandRaised(false)
                binding?.ivHandRaise?.let {
                    Glide.with(this).load(R.drawable.ic_new_hand_raise_student).into(it)
                }
            }
            HandRaiseState.HR_ACC -> {
                mLiveSessionViewModel.setHandRaised(true)
                binding?.ivHandRaise?.setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.ic_new_hand_raise_cancel, theme)
                )
            }
            else -> {
                mLiveSessionViewModel.setHandRaised(false)
                if (!mLiveSessionViewModel.getMetaData().hr) {
                    mLiveSessionViewModel.setHandRaiseEnabled(false)
                    toggleHandRaiseView()
                }
                binding?.ivHandRaise?.setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.ic_new_hand_raise, theme)
                )
            }
        }
    }

    fun observeInternetFlowNotWorkingDialog() {
        Logger.d("LiveSessionActivity", "observeInternetFlowNotWorkingDialog: ")
        // The dialog is built only once. Only a true value shows it; null and false leave it as it
        // is.
        if (removeParticipantDialog == null) {
            removeParticipantDialog = createInternetFlowDialog()
        }
        mLiveSessionViewModel.getInternetFlowNotWorking().observe(this) {
            if (it != null) {
                if (it) {
                    removeParticipantDialog?.show()
                }
            }
        }
    }

    /**
     * Set from PARAM_WHO_CALLED_ME in getIntentData, with "" when missing. The end screen reads
     * it, so it has to be set before that.
     */
    private lateinit var whoCalledMe: String
    /**
     * Read from PARAM_SCREEN_TYPE.
     */
    private var hmsRoomName: String? = null
    private var stringList: List<String> = ArrayList()

    val lazyHelper: DependencyProvider by lazy {
        DependencyProviderSupplier()
    }

    /**
     * Resolves the blocked package list into names and shows one inflated row per package in the
     * blocked-packages layout. The row's text is the first value of each pair.
     */
    override fun onBlockedPackagesFetched(blockedPackages: ArrayList<String>) {
        Logger.d(TAG, "onBlockedPackagesFetched")
        super.onBlockedPackagesFetched(blockedPackages)
        MainScope().launch {
            BlockedPackagesUseCase(this@LiveSessionActivity).getPackages(blockedPackages, object : BlockedPackagesUseCase.OnPackagesResult {
                override fun onPackagesFetched(
                    pkgs: Array<out Pair<String, String>>,
                    outPkg: Array<out ArrayList<String>>
                ) {
                    Logger.d(TAG, "onPackagesFetched")
                    launch(Dispatchers.Main) {
                        binding?.layoutControls?.blockedPkgLayout?.visibility = View.VISIBLE
                        pkgs.asIterable().forEachIndexed { i, it ->
                            val pkgItem = layoutInflater.inflate(R.layout.layout_blocked_pkg_item, null)
                            pkgItem.findViewById<TextView>(R.id.pkgName).text = it.first
                            binding?.layoutControls?.blockedPkgLayout?.addView(pkgItem)
                        }
                    }
                }
            })
        }
    }

    /**
     * Reads the launch extras into the view model and the fields. An entity key starting with "0"
     * reads the entity from the extras. A LIVE_SESSION_ID that is the text "null" is ignored.
     * Camera and mic default to on. A PARAM_LIST JSON then sets sessionId, entityId and
     * entityName, overriding the earlier values.
     */
    fun getIntentData() {
        Logger.d(TAG, "getIntentData: ")
        mLiveSessionViewModel.apply {
            setPcSession(intent.getBooleanExtra(PARAM_PC_SESSION, false))
            setSessionType(sessionType)
            setExistingSession(intent.getStringExtra(PARAM_IS_EXISTING_SESSION))
        }
        whoCalledMe = intent.getStringExtra(PARAM_WHO_CALLED_ME) ?: ""
        isHostFlag = intent.getBooleanExtra(PARAM_IS_TRIAL_CLASS, false)
        // agoraType is stored both as a flag and as the raw value in the view model.
        agoraType = intent.getIntExtra(PARAM_IS_AGORA, -1)
        mLiveSessionViewModel.setAgoraFlag(agoraType.toAgoraFlag())
        mLiveSessionViewModel.setAgoraType(agoraType)
        AnalyticsTracker.setUserId(mLiveSessionViewModel.userId)

        if (mLiveSessionViewModel.getEntityKey().startsWith("0")) {
            entityId = intent.extras?.getInt(PARAM_ENTITY_ID) ?: 0
            mLiveSessionViewModel.setEntityKind(intent.extras?.getInt(PARAM_TYPE) ?: 0)
            entityName = intent.extras?.getString(PARAM_TITLE) ?: ""
        }else{
            if (mLiveSessionViewModel.getEntityKey() == null){
                mLiveSessionViewModel.setExistingSession("0")
            }
        }

        if (intent.getStringExtra(LIVE_SESSION_ID).isNotNullOrEmpty() && intent.getStringExtra(LIVE_SESSION_ID) != "null")
            sessionId = intent.getStringExtra(LIVE_SESSION_ID)?.toInt() ?: -1

        mLiveSessionViewModel.hmsMetaDataValues.apply {
            cam = intent.getBooleanExtra(PARAM_VIDEO_TYPE, true)
            mic = intent.getBooleanExtra(PARAM_MIC_TYPE, true)
        }
        cameraType = intent.extras?.getInt(PARAM_CAMERA_TYPE) ?: 0
        setPlayerUrl(getDataManager().getPlayerUrl().toString())
        hmsRoomName = intent.getStringExtra(PARAM_SCREEN_TYPE)

        val stringExtra: String? = intent.getStringExtra(PARAM_LIST)
        if (stringExtra != null && stringExtra != "null" && stringExtra.isNotEmpty()) {
            paramList = Gson().fromJson(stringExtra, ParamList::class.java)
            // The param list's session id wins over LIVE_SESSION_ID when present.
            if (paramList.sessionId != null) {
                sessionId = paramList.sessionId!!
            }
            var ids: String? = null
            // The first entity id is used; with no ids, entityId becomes -1.
            if (paramList.entityIds != null) ids = paramList.entityIds!![0]
            entityId = if (ids != null) ids.toInt() else -1
            entityName = paramList.entityName.toString()
        }
    }

    /**
     * While the activity is not ready, it registers the camera, hand-raise, metadata, mute and
     * metadata-values observers. The end-of-session observer is registered on every call.
     */
    fun observeLiveDataEvents() {
        if (!mLiveSessionViewModel.isActivityReady) {
            mLiveSessionViewModel.cameraStateLiveData.observe(this, Observer { isCameraOff: Boolean? ->
                if (isCameraOff.isTrue() && !bottomSheetFragment.isVisible) {
                    binding?.statusText?.let {
                        show(it)
                    }
                    onStatusShown()
                } else {
                    binding?.statusText?.let {
                        hide(it)
                    }
                    updateViewState(true)
                }
            })

            mLiveSessionViewModel.handRaiseLiveData.observe(this, Observer { isActivityHandRaiseClicked: Boolean ->
                Logger.d(TAG, "observeLiveDataEvents: isActivityHandRaiseClicked: $isActivityHandRaiseClicked")
                onHandRaiseClicked(isActivityHandRaiseClicked)
            })

            // In zero-lag, new metadata is also applied to the hand-raise views and stored. It
            // always reaches the view model's updateMetaData.
            mLiveSessionViewModel.metaDataLiveData.observe(this, Observer { values: HMSMetaDataValues ->
                if (isZeroLagLive()) {
                    applyMetaDataValues(values)
                    mLiveSessionViewModel.metaDataValues = values
                }
                mLiveSessionViewModel.updateMetaData(values)
            })

            mLiveSessionViewModel.muteLiveData.observe(this, Observer {
                mLiveSessionViewModel.isActivityHandRaise = it
                lifecycleScope.launch(Dispatchers.Main) {
                }
            })

            mLiveSessionViewModel.metaDataValuesLiveData.observe(this, Observer {
                applyMetaDataValues(it)
            })

        }
        mLiveSessionViewModel.endLiveData.observe(this) {
            Logger.d(TAG, "observeLiveDataEvents: ")
            handleEndState(it)
        }
    }

    /**
     * The volume bar runs from 0 to 10 and starts at the view model's volume. A drag to 0 is
     * pushed back to 1 with volume 1.0, so the volume never reaches zero; a drag to 7 sets 7.0.
     * The volume goes to the remote audio track only when that track is an HMSRemoteAudioTrack.
     */
    fun setSeekBar() {
        Logger.d(TAG, "setSeekBar: ")
        binding?.layoutControls?.seekBar?.apply {
            max = 10
            progress = mLiveSessionViewModel.getVolume().toInt()
        }
        binding?.layoutControls?.seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                Logger.d(TAG, "seek value: $progress")
                if (progress == 0) {
                    binding?.layoutControls?.seekBar?.progress = 1
                    mLiveSessionViewModel.setVolume(1.0)
                } else {
                    mLiveSessionViewModel.setVolume(progress.toDouble())
                }

                (mLiveSessionViewModel.audioTrack as? HMSRemoteAudioTrack)?.setVolume(mLiveSessionViewModel.getVolume())

                updateVolumeLevel(mLiveSessionViewModel.getVolume().toInt())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    /**
     * HR_REQ becomes HR_REQ_WITHDRAW and HR_ACC becomes HR_REQ_ACC_WITHDRAW. Any other status, or
     * missing metadata, sends nothing and leaves the active flag set.
     */
    fun withdrawHandRaise(){
        mLiveSessionViewModel.studentMetaData?.handraiseStatus?.let { it ->
            val reqStatus = when (it) {
                HAND_RAISE_REQ -> HandRaiseState.HR_REQ_WITHDRAW
                HAND_RAISE_REQ_ACCEPT -> HandRaiseState.HR_REQ_ACC_WITHDRAW
                else -> null
            }
            reqStatus?.let {// if hand raise can be withdrawned
                mLiveSessionViewModel.sendHandRaise(it)
                mLiveSessionViewModel.isHandRaiseActive = false
            }
        }
    }

    fun launchStateUpdate(state: Boolean) {
        lifecycleScope.launch(Dispatchers.Main) {
        }
    }

    fun launchTimedUpdate(value: Long?, state: Boolean) {
        lifecycleScope.launch(Dispatchers.Main) {
        }
    }

    /**
     * 0 for a tutor and 1 for a student, as setupDependencies sets it. It is passed to the view
     * model and used for the local participant.
     */
    var participantRole = 1

    /**
     * getEntityKey falls back to the session id as text until this is set.
     */
    lateinit var sessionKey: String

    fun observeLiveEvents() {
        Logger.d("LiveSessionActivity", "observeLiveEvents()")
        // Events are subscribed on the IO scheduler and handled on the UI scheduler, so every
        // branch can touch views. An exception thrown by a branch reaches the error consumer and
        // ends the subscription, as RxJava error handling does.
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
                                // The URL is built from the event's base URL and session id; base
                                // "U" and id "42" give "U/streams/42_adaptive.m3u8".
                                playerUrl = "${event.url}/streams/${event.sessionId}_adaptive.m3u8"
                                Logger.d("LiveSessionActivity", "Player URL: $playerUrl")

                                // initPlayer releases any old player and plays playerUrl in a new
                                // one.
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
                                // With the player ready, a video change restarts it; before that,
                                // only the tutor's profile picture visibility changes.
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
                                // Video-off is acted on only in streaming mode.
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
                                // The zero-lag action is delayed by the poll duration in
                                // milliseconds: a 30-second poll delays it 30 000 ms, and with no
                                // poll it runs at once.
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
                                // return@subscribe ends the handling of this event only; the
                                // subscription stays active.
                                if (isSpeakerMode() || isZeroLagLive() || isSpeaking() || isScreenSharing()) {
                                    return@subscribe
                                }
                                lifecycleScope.launch(Dispatchers.Main) { TutorEndedCoroutine(this@LiveSessionActivity).invoke() }
                                // Non-entity sessions without the organisation's course service
                                // end with the entity id and poll result count. The rest end
                                // through an entity event. A new response observer is added each
                                // time.
                                if (!mLiveSessionViewModel.isEntitySession() &&
                                    !ViewUtils.isEnabled(mLiveSessionViewModel.getOrganizationDetails()?.mmServiceEnabledOnCourses)
                                )
                                    mLiveSessionViewModel.endLiveClass(getEntityId(), null, getPollResultCount())
                                else {
                                    val entityId = getEntityId()
                                    mLiveSessionViewModel.endLiveClassForEntity(LiveEntityEvent(sessionParams.entityName, entityId))
                                }
                                val endLiveClassHandler = EndLiveClassResponseHandler(this)
                                mLiveSessionViewModel.getEndLiveClassResponse()
                                    .observe(this, Observer { endLiveClassHandler(it) })
                            }

                            is OnMessageEvent -> {
                                val message = event.message
                                if (isZeroLagLive()) {
                                    // In zero-lag, each message, while the session state is not 4,
                                    // lowers connectionStartTime by one and refreshes the session.
                                    // Every message then goes to handleMessage.
                                    if (mLiveSessionViewModel.getSessionState() != 4) {
                                        setConnectionStartTime(getConnectionStartTime() - 1L)
                                        lifecycleScope.launch(Dispatchers.Main) { RefreshSessionCoroutine() }
                                    }
                                }
                                handleMessage(message)
                            }

                            is OnPollCreatedEvent -> {
                                Logger.d("LiveSessionActivity", "observeLiveEvents: OnPollCreated")
                                // The poll panel opens by itself when it is not already added and
                                // the screen is not in picture-in-picture. Landscape clicks the
                                // live info layout's poll icon and portrait the main one.
                                handlePollCreated(event.pollData, event.isNew)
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

                            is PollUpdateEvent -> mLiveSessionViewModel.updatePoll(event.poll, true)

                            is CreatePollEvent -> mLiveSessionViewModel.checkActivePoll()

                            is OnPollEndedEvent -> {
                                Logger.d("LiveSessionActivity", "observeLiveEvents: OnPollEndedWithResult")
                                // A result JSON that cannot be parsed is logged and skipped, so
                                // the subscription keeps receiving later events.
                                try {
                                    val pollResultData = Gson().fromJson(event.resultJson, PollResultDataHMS::class.java)
                                    handlePollResultHms(pollResultData)
                                } catch (e: Exception) {
                                    Logger.e("LiveSessionActivity", "observeLiveEvents: OnPollEnded: ${e.message}")
                                }
                            }

                            else -> {

                            }
                        }
                    }, { throwable -> throwable?.printStackTrace() })
        )

        lifecycleScope.launch(Dispatchers.Main) { ObserveLiveEventsCoroutine() }
    }

    /**
     * Only a tutor whose view model allows the toggle can change video. Streaming mode goes to the
     * SDK service; otherwise it goes through the view model.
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
     * Returns "" unless isVideoOn is false. The self or tutor wording is then picked, and the mic
     * state decides whether the message names the video alone or mic and video.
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

    fun updateStudentRaiseHandStatus(jsonBody: String?) {
        Logger.d("LiveSessionActivity", "updateStudentRaiseHandStatus: ")
        try {
            // The peer metadata is parsed with Gson. "HANDRAISE_DISABLED" turns hand raise off
            // with a toast and refreshes the view. "HANDRAISE_ENABLED" turns it on and resets the
            // state. Any other value changes nothing, and parse errors are logged.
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
                mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_NONE)
            }
        } catch (e: java.lang.Exception) {
            Logger.d("LiveSessionActivity", "updateStudentRaiseHandStatus: ERROR: " + e.message)
        }
    }

    fun setViewModelData() {
        Logger.d("LiveSessionActivity", "setVMData: ")
        // Runs after getIntentData in onCreate, so the key, role, session id and entity name
        // copied here are the values just read.
        mLiveSessionViewModel.setEntityKey(getEntityKey())
        mLiveSessionViewModel.setParticipantRole(participantRole)
        mLiveSessionViewModel.setSessionId(sessionId.toString())
        mLiveSessionViewModel.setEntityName(entityName)
        AnalyticsTracker.register(mLiveSessionViewModel)
    }

    private val TAG = "LiveSessionActivity"

    /**
     * Cleared on each resume. When the session countdown reaches 0 while this is set, the activity
     * is brought back to the front.
     */
    var isRemoteMuted = false


    /**
     * The lazy delegate compiles to a getter named getCallStatsDelegate, which would clash with
     * the explicit getCallStatsDelegate() function, so the getter is renamed; the same applies to
     * networkQualityDelegate.
     */
    @get:JvmName("callStatsDelegateValue")
    private val callStatsDelegate: CallStats by lazy { CallStatsProvider()() }
    @get:JvmName("networkQualityDelegateValue")
    private val networkQualityDelegate: NetworkQuality by lazy { NetworkQualityProvider()() }

    /**
     * Supplies the IO and UI schedulers for the live event subscription.
     */
    @Inject
    lateinit var schedulerProvider: SchedulerProvider

    /**
     * The video container fills videoParent with its vertical and end-to-start constraints unset
     * (-1 is ConstraintLayout's UNSET). The scaling stored in the view model flips between fit and
     * fill. Any other stored value leaves the scaling as it is.
     */
    fun setWebRtcScalingType() {
        Logger.d(TAG, "setWebRtcScalingType: current scaling: ${mLiveSessionViewModel.getScalingType()}")
        binding?.videoContainer?.apply {
            layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
                startToStart = binding?.videoParent?.id!!
                endToEnd = binding?.videoParent?.id!!
                topToTop = -1
                bottomToBottom = -1
                endToStart = -1
                height = ConstraintLayout.LayoutParams.MATCH_PARENT
                width = ConstraintLayout.LayoutParams.MATCH_PARENT
            }
        }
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
        // Sets up the volume bar and turns on outline clipping for the snackbar frame.
        setupSeekBar()
        setVideoRoundCorners(true)
    }

    /**
     * Acts only on exact tick values. With expectedDuration 3600, tick 3595 shows or hides the
     * timer by page. At 300 the timer hides and a 5-second end warning appears. At 295 the timer
     * returns on page 1. At 0 the session is marked exceeded, the warning dialog shows, and 6
     * seconds later speaker mode turns on and the session finishes.
     */
    fun onSessionTimerTick(secondsLeft: Long) {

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
            // The snackbar anchor value is the ordinal of SESSION_TIMER_UPDATE.
            showSnackbar(
                getString(R.string.live_class_end),
                5000,
                SessionEvent.SESSION_TIMER_UPDATE.ordinal
            )
        } else if (secondsLeft == 295L) {
            if (currentPage != 1) {
                binding?.layoutControls?.tvSessionTimer?.visibility = View.GONE
            } else {
                binding?.layoutControls?.tvSessionTimer?.visibility = View.VISIBLE
            }
        } else if (secondsLeft == 0L) {
            binding?.layoutControls?.tvSessionTimer?.visibility = View.GONE
            mLiveSessionViewModel.setSessionTimeExceeded(true)
            try {
                if (isRemoteMuted) {
                    val intent = Intent(this, LiveSessionActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    startActivity(intent)
                }

                showTimeExceededDialog()
                runDelayed({
                    setSpeakerMode(true)
                    finishSession()
                }, 6000L)
            } catch (ex: Exception) {
                CollectionUtils.w(ex)
            }
        }
    }

    fun observeParticipantCount() {
        Logger.d(TAG, "observeParticipantCount: ")
        // Each count update is applied 2 seconds later through an action that holds the count.
        mLiveSessionViewModel.getParticipantCount().observe(this, { broadcastCount ->
            Logger.d(TAG, "observeParticipantCount: $broadcastCount")
            runDelayed(UpdateCountdownAction(this, broadcastCount), 2000L)
        })
    }

    fun observeNetworkChange() {
        Logger.d(TAG, "observeNetworkChange: ")
        // Only a loss of network acts. It marks the connection handler disconnected, flags the
        // loss by mode (zero-lag also shows the poll state), and shows the no-internet snackbar.
        mLiveSessionViewModel.getConnectionHandler()?.networkAvailable?.observe(this) { networkConnected ->
            if (!networkConnected) {
                mLiveSessionViewModel.getConnectionHandler()?.connectionState?.postValue(false)
                mLiveSessionViewModel.getConnectionHandler()?.isConnected = false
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
        } else if (::liveExoPlayer.isInitialized) {
            mLiveSessionViewModel.observePlayerStats(liveExoPlayer)
        }
    }

    /**
     * Clips the snackbar frame to its outline; handleOrientationChanges turns it off in portrait
     * and on in landscape.
     */
    fun setVideoRoundCorners(value: Boolean) {
        Logger.d(TAG, "setVideoRoundCorners: ")
        findViewById<FrameLayout>(R.id.flSnackbarParent).clipToOutline = value
    }

    fun setStatusText(text: String) {
        binding?.layoutMuteStatus?.tvMuteStatus?.text = text
    }

    fun setVolumeControl() {
        Logger.d(TAG, "setVolumeControl: ")
        // The layout's tag holds the shown state. A null tag counts as hidden, so the first call
        // shows the volume control.
        val isSeekbarVisible: Boolean = binding?.layoutVolumeControl?.root?.tag == true
        if (isSeekbarVisible) {
            binding?.layoutVolumeControl?.root?.tag = false
            binding?.layoutVolumeControl?.root?.hide()
        } else {
            binding?.layoutVolumeControl?.root?.tag = true
            binding?.layoutVolumeControl?.root?.show()
        }
    }

    /**
     * A tutor gets the new mic icon, a toast, the status text and the analytics and view model mic
     * flags. For every user, the mic-off badge hides when active and shows when not.
     */
    fun updateMicState(isActive: Boolean) {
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

    /**
     * A tutor gets the video icon, a toast, the mute status text and the AV card update; turning
     * on also hides the mute status layout. For every user, the video-off badge follows the camera
     * flag.
     */
    fun updateVideoState(isCamOn: Boolean) {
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
            handleTutorAudioVideoStatusVisibility(!isCamOn)
            AnalyticsTracker.setCamEnabled(isCamOn)
        }

        if (isCamOn) {
            binding?.ivVideoOff?.hide()
        } else {
            binding?.ivVideoOff?.show()
        }
    }

    fun observeTrackVariables() {
        // Once the room is joined, the menu, camera controls and placeholder are reset. The video
        // is collapsed if the view model asks for it, and the joined flag is set unless a poll has
        // started. A pending action stored in the view model runs once and is cleared.
        mLiveSessionViewModel.roomStateLiveData()
            .observe(this) { state: RoomState? ->
                if (state?.isJoined() == true) {
                    resetMenuVisibility()
                    showCamControls()
                    showSlotPlaceholder()

                    if (mLiveSessionViewModel.shouldHideVideo()) {
                        updateVideoLayout(1)
                        binding?.placeholderView?.visibility = View.GONE
                        binding?.videoContainer?.visibility = View.GONE
                    }

                    if (!mLiveSessionViewModel.hasPollStarted()) {
                        joinedFlag()
                        mLiveSessionViewModel.joinedFlag = true
                    }

                    mLiveSessionViewModel.pendingAction?.invoke()
                    mLiveSessionViewModel.pendingAction = null
                }
            }

        // A screen track takes over the renderer from the regular track while video is enabled.
        // When the screen track goes away, the regular track is put back. The view model records
        // the current screen track either way.
        mLiveSessionViewModel.screenTrackLiveData().observe(this) { track ->

            val reg = mLiveSessionViewModel.regularTrack()
            val scr = mLiveSessionViewModel.screenTrack()
            Logger.d("HMSLiveClassActivity","observeTrackVariables screenTrackUpdated $reg and $scr and $track")
            if (track != null) {
                Log.i("##", "observeTrackVariables: SCREEN ADDED")
                if(mLiveSessionViewModel.isVideoEnabled()) {
                    Log.i("##", "observeTrackVariables: SCREEN ADDED; adding sink")
                    binding?.videoRenderer?.run {
                        mLiveSessionViewModel.regularTrack()?.removeSink(this)
                        track.addSink(this)
                        ViewUtils.prepareRenderer(this)
                    }
                }
                mLiveSessionViewModel.setScreenTrack(track)
            } else {
                if(mLiveSessionViewModel.isVideoEnabled()) {
                    Log.i("##", "observeTrackVariables: SCREEN REMOVED; removing sink")
                    binding?.videoRenderer?.run {
                        mLiveSessionViewModel.screenTrack()?.removeSink(this)
                        mLiveSessionViewModel.regularTrack()?.addSink(this)
                        ViewUtils.prepareRenderer(this)
                    }
                }

                mLiveSessionViewModel.setScreenTrack(null)
            }
        }

        // A null tutor track is ignored. With video enabled, the new track is drawn only when no
        // screen share is active, and it is stored. With video off, the regular track's sink is
        // removed and the stored track cleared.
        mLiveSessionViewModel.tutorTrackLiveData().observe(this) { track ->

            val reg = mLiveSessionViewModel.regularTrack()
            val scr = mLiveSessionViewModel.screenTrack()
            Logger.d("HMSLiveClassActivity","observeTrackVariables tutorTrackUpdated $reg and $scr and $track")

            if (track != null) {
                Log.i("##", "observeTrackVariables: Tutor Track Received - ${track}")
                    if (mLiveSessionViewModel.isVideoEnabled()) {
                        if (mLiveSessionViewModel.screenTrack() == null) {
                            showVideoContainer()
                            Log.i("##", "observeTrackVariables: Adding Tutor Video Track Sink")
                            binding?.videoRenderer?.run {
                                mLiveSessionViewModel.regularTrack()?.removeSink(this)
                                track.addSink(this)
                                ViewUtils.prepareRenderer(this)
                            } ?: Log.e(
                                "##",
                                "GLSurfaceViewRenderer is NULL - Cannot Attach Sink!"
                            )
                        }
                        mLiveSessionViewModel.setTutorTrack(track)
                    } else {
                        Log.i("##", "observeTrackVariables: Tutor Track Removed")
                        binding?.videoRenderer?.run {
                            mLiveSessionViewModel.regularTrack()?.removeSink(this)
                        }
                        mLiveSessionViewModel.setTutorTrack(null)
                    }
            }
        }

        // A non-null track gets the renderer as its sink; null removes the regular track's sink.
        mLiveSessionViewModel.tutorSinkLiveData().observe(this) { track ->
            if (track != null) {
                Log.i("LiveSessionActivity", "Adding sink to tutor track: $track")
                binding?.videoRenderer?.run {
                    track.addSink(this)
                    ViewUtils.prepareRenderer(this)
                } ?: Log.e("LiveSessionActivity", "GLSurfaceViewRenderer is NULL - Cannot Attach Sink!")
            } else {
                Log.i("LiveSessionActivity", "Tutor track is null, removing sink")
                binding?.videoRenderer?.run {
                    mLiveSessionViewModel.regularTrack()?.removeSink(this)
                }
            }
        }

        mLiveSessionViewModel.webRtcLiveData().observe(this) {
            Log.i("##", "observeTrackVariables: IS_WEBRTC: ${it}")
            // When WebRTC turns on, the renderer is prepared and attached to the screen track if
            // there is one, otherwise to the regular track.
            if (it) {
                binding?.videoRenderer?.run {
                    ViewUtils.prepareRenderer(this)
                    if(mLiveSessionViewModel.screenTrack()!=null) {
                        Log.i(
                            "##",
                            "observeTrackVariables: IS_WEBRTC: adding SCREEN"
                        )
                        mLiveSessionViewModel.screenTrack()?.addSink(this)
                    }
                    else if(mLiveSessionViewModel.regularTrack()!=null)
                    {
                        Log.i(
                            "##",
                            "observeTrackVariables: IS_WEBRTC: adding REG"
                        )
                        mLiveSessionViewModel.regularTrack()?.addSink(this)
                    }
                    else
                        Log.i("##", "observeTrackVariables: TODO")
                }
            }
        }
    }

    private var isKicked= false
    /**
     * getUserName returns "" until setUserName sets this.
     */
    private lateinit var userName: String
    private var mWidth = -1


    /**
     * Injection runs first, because the user type comes from the injected data manager. The role
     * and permission list follow. For example, a student on API 33 gets mic, phone state and
     * Bluetooth, and with scoped storage READ_EXTERNAL_STORAGE in place of WRITE_EXTERNAL_STORAGE.
     * A tutor also gets CAMERA.
     */
    fun setupDependencies() {
        Logger.d("LiveSessionActivity", "setupDependencies: ")
        getActivityComponent().inject(this)

        isTutor = sessionHelper.getUserType() == AppConstants.UserType2.TUTOR.value

        participantRole = if (isTutor) 0 else 1
        messageList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (sessionHelper.getUserType() == AppConstants.UserType2.TUTOR.value)
                arrayListOf(RECORD_AUDIO, CAMERA, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE)
            else
                arrayListOf(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE)
        } else {
            if (sessionHelper.getUserType() == AppConstants.UserType2.TUTOR.value)
                arrayListOf(RECORD_AUDIO, CAMERA, READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE)
            else
                arrayListOf(RECORD_AUDIO, READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE)
        }

        // Scoped storage swaps the write permission for read; below scoped storage the read
        // permission is removed again.
        if (AndroidVersionChecks.shouldUseScopedStorage()) {
            messageList.remove(WRITE_EXTERNAL_STORAGE)
            messageList.add(READ_EXTERNAL_STORAGE)
        }
        if (AndroidVersionChecks.isBelowScopedStorage()) {
            messageList.remove(READ_EXTERNAL_STORAGE)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            messageList.add(BLUETOOTH_CONNECT)
        }
    }

    /**
     * One SessionComponent for the whole screen; getHelper returns it as the portrait polls
     * fragment.
     */
    private val lazyAnalytics = lazy { SessionComponent() }
    fun getSessionComponent(): SessionComponent {
        return lazyAnalytics.value
    }

    /**
     * Without video, the player's resize mode flips between fixed width and fit; any other mode
     * becomes fixed width. With video, only the hand-raise check runs.
     */
    fun onAspectRatioChangeCalled() {
        Logger.d("LiveSessionActivity","onAspectRatioChangeCalled: ")
        if (!mLiveSessionViewModel.isVideoEnabled()) {
            val resizeMode = binding?.playerView?.resizeMode
            if (resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH) {
                binding?.playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            } else {
                binding?.playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
            }
        } else {
            hideHandRaiseIfNeeded()
        }
    }

    fun setupPollOnRejoin(pollInfo:CreatedPollData?, pollData:CreatedPollData?, resultData: PollResult?)
  {
      // A running poll gets its remaining seconds: the duration minus the rounded seconds since
      // createdAt, never below 0. A 60-second poll created 45.4 s ago has 15 left. It is sent as a
      // poll data event that is active only while time remains. Without a running poll, the last
      // poll and its results are shown instead.
      if (pollInfo != null) {
          val nowMillis = System.currentTimeMillis()
          val refTime= pollInfo.createdAt
          val pollDuration = pollInfo.duration ?: 0

          val elapsedSeconds = ((nowMillis - refTime) / 1000.0).roundToInt()
          val remainingTime = maxOf(0, pollDuration - elapsedSeconds)
          pollInfo.duration = remainingTime
          // Forward remaining duration event
          AppServices.getInstance().getEventBus().notifyListeners(
            PollDataEvent(
              pollInfo,
              remainingTime > 0
            )
          )
            Log.d("LiveSessionActivity", "setupPollOnRejoin: if block")
      }
      else
      {
          Log.d("LiveSessionActivity", "setupPollOnRejoin: else")
          if(pollData!=null) {
              showPoll(pollData, false)
          }

          if(resultData!=null && !isPollClosed)
          {
              resultData.options?.let { showPollOptions(it) }
          }
      }
}

    /**
     * Logs the chat open with status true, toggles the chat fragment in the side panel, and tells
     * the SDK service the chat is open.
     */
    fun onChatEnabled() {
        val paramsBundle = HashMap<String, Any>()

         // Tracks live-class chat open/enabled events.
        paramsBundle["status"] = true
        Analytics.sendEvent(
            "live_class_chat", paramsBundle, this
        )
        showSideMenuFragment(getChatFragment())
        AppServices.getInstance().onChatOpened()
    }

    /**
     * Only these six SDK error codes count as retryable; every other code returns false.
     */
    fun isRetryable(error: HmsErrorModel): Boolean {
      return listOf(4001, 4003, 4005, 6000, 6002, 6004).contains(error.code)
    }

    @Inject
    lateinit var viewModelFactory: ViewModelFactory
    /**
     * Taken from the join response and passed to the end screen.
     */
    private var entityType: String? = null

    /**
     * Copies the v1 join settings into the view model and sets up the UI. A session that is
     * neither active nor joined starts the SDK join. Otherwise tutors join the SDK and students
     * play HLS, and the mic and camera state is pushed to the service. The stored metadata is
     * applied 2 seconds later.
     */
    fun handleJoinSessionResponse(v: JoinHMSSessionResponseModel) {
        hlsUrl = v.data.hlsUrl
        Logger.d(TAG, "joinHMSSession: response received: url: $hlsUrl")
        if (isTutor) {
            runWithDelay({
                setProgressMessage(getString(R.string.joining_the_live_session))
                showProgress()
            }, 0)
        }
        Logger.d(TAG, "joinHMSSession: response received: url: $hlsUrl")
        Logger.d(TAG, "joinHMSSession: token received")

        mLiveSessionViewModel.setStreamKey(v.data.streamKey)
        mLiveSessionViewModel.setToken(v.data.token)
        mLiveSessionViewModel.setMeetingUrl(v.data.meetingUrl)
        mLiveSessionViewModel.setRejoinDelay(v.data.rejoinDelay)
        mLiveSessionViewModel.setSeekbar(v.data.seekbar)
        entityType = v.data.entityType
        // Mirror mode is set only when the response asks for it; false leaves the current mode.
        if (v.data.screenMirroring) {
            mLiveSessionViewModel.setMirrorMode(1)
        }
        mLiveSessionViewModel.setEchoCancellation(v.data.echoCancellation)
        mLiveSessionViewModel.setDoubleStudentCount(v.data.doubleStudentCount)
        initSessionUi()

        mLiveSessionViewModel.setHideStudentCount(v.data.hideStudentCount)
        setStatusTextVisible(v.data.hideStudentCount)

        v.data.metadata?.session?.let {
            mLiveSessionViewModel.setNoChats(it.noChats)
        }
        mLiveSessionViewModel.setHybridSession(v.data.hybridSession)
        // A hybrid session always turns off zero-lag and hand raise. Otherwise both come from the
        // response, and hand raise is enabled and shown only for role type "0".
        if (v.data.hybridSession) {
            mLiveSessionViewModel.setZeroLag(false)
            mLiveSessionViewModel.setAllowHandraise(false)
        } else {
            // Use the values from the join response when hybridSession is false
            mLiveSessionViewModel.setZeroLag(v.data.zeroLag)
            val handRaiseAllowed = v.data.allowHandraise
            mLiveSessionViewModel.setAllowHandraise(handRaiseAllowed)
            if (mLiveSessionViewModel.getRoleType() == KEY_ROLE_TYPE) {
                mLiveSessionViewModel.setHandRaiseEnabled(handRaiseAllowed)
                mLiveSessionViewModel.setHandRaiseVisible(handRaiseAllowed)
            }
        }
        if (!mLiveSessionViewModel.isSessionActive() && !mLiveSessionViewModel.isJoined()) {
            initHmsSdk(v.data.token)
        } else {
            if (isTutor) {
                initHmsSdk(v.data.token)
            } else {
                hlsUrl?.let {
                    playHlsUrl(it)
                }
            }
            AppServices.getInstance().updateMicCam(
                mLiveSessionViewModel.getMediaState().mic,
                mLiveSessionViewModel.getMediaState().cam
            )
        }
        mLiveSessionViewModel.setLoading(false)

        setupPlayerView()

        hideHandRaiseIfNeeded()

        mLiveSessionViewModel.setDualVideos(v.data.dualVideos)

        // The stored metadata is applied 2 seconds after the join response, on the main thread,
        // unless the activity is finishing.
        runWithDelay({ applyMetaDataState(v.data.metadata) }, 2000L)
    }

    /**
     * Offers to cancel the raised hand, with the factory dialog on tablets and
     * ConfirmDialogFragment on phones; the listener decides what confirm does.
     */
    fun showCancelHandRaiseDialog(message: Boolean) {
        val dialog: ConfirmDialogFragment
        if (DeviceUtils.isTablet(resources)) {
            dialog = ConfirmDialogFactory.create(
                getString(R.string.cancel),
                getString(R.string.ok),
                getString(R.string.cancel_hand_raise_message),
                null
            )
        } else {
            dialog = ConfirmDialogFragment.create(
                getString(R.string.cancel),
                getString(R.string.ok),
                getString(R.string.cancel_hand_raise_message),
                null
            )
        }
        // Ok withdraws the hand raise and dismisses the dialog; cancel only dismisses it.
        val listener = HandRaiseWithdrawDialogListener(dialog, this)
        dialog.setListener(listener)
        dialog.show(supportFragmentManager, getString(R.string.exit))
    }

    /**
     * Waits 100 ms so the player view has been laid out, and runs only in portrait outside full
     * screen. The width and height arguments are not used. The height becomes 0.56 times the
     * view's current width: a 1080-pixel width gives 604.
     */
    fun adjustVideoAspectRatio(width: Int, height: Int) {
        runWithDelay({
            Logger.d(TAG, "handleExoViewAspectRatio: ")
            if (shouldResizePlayer()) {
                val currentWidth = binding?.playerView?.width
                // Adjust the height based on the aspect ratio
                Logger.d(TAG, "handleExoViewAspectRatio: currentWidth: $currentWidth")
                currentWidth?.let {
                    Logger.d(TAG, "handleExoViewAspectRatio: setting ht to: ${(it * 0.56).toInt()}")
                    binding?.playerView?.apply {
                        val layoutParams = layoutParams as ConstraintLayout.LayoutParams
                        layoutParams.height = (it * 0.56).toInt()
                        this.layoutParams = layoutParams
                    }
                }

            }
        }, 100)
    }

    /**
     * Same steps as the v1 handler, with these differences. The title is shown and stored. The
     * progress message appears only in zero-lag. The SDK join is skipped only for students in an
     * active session, and there is no HLS playback branch.
     */
    fun handleJoinSessionResponseV3(v: JoinHmsSessionResponseV3) {
        hlsUrl = v.data.hms.hlsUrl
        Logger.d(TAG, "joinHMSSession: response received: url: $hlsUrl")
        runWithDelay({
            if (isZeroLagLive()) {
                setProgressMessage(getString(R.string.joining_the_live_session))
                showProgress()

            }

            binding?.layoutToolbar?.tvTitle?.text = v.data.title
        }, 0)
        Logger.d(TAG, "joinHMSSession: response received: url: $hlsUrl")
        Logger.d(TAG, "joinHMSSession: token received")
        mLiveSessionViewModel.setStreamKey(v.data.hms.streamKey)
        mLiveSessionViewModel.setSeekbar(v.data.hms.seekbar)

        mLiveSessionViewModel.setToken(v.data.hms.token)
        mLiveSessionViewModel.setMeetingUrl(v.data.hms.meetingUrl ?: "")
        mLiveSessionViewModel.setRejoinDelay(v.data.hms.rejoinDelay)
        mLiveSessionViewModel.setTitle(v.data.title)
        if (v.data.hms.screenMirroring) {
            mLiveSessionViewModel.setMirrorMode(1)
        }
        mLiveSessionViewModel.setEchoCancellation(v.data.hms.echoCancellation)
        mLiveSessionViewModel.setDoubleStudentCount(v.data.hms.doubleStudentCount)
        entityType = v.data.entityType
        initSessionUi()

        mLiveSessionViewModel.setHideStudentCount(v.data.hms.hideStudentCount)
        setStatusTextVisible(v.data.hms.hideStudentCount)
        mLiveSessionViewModel.setHybridSession(v.data.hms.hybridSession)
        if (v.data.hms.hybridSession) {
            mLiveSessionViewModel.setZeroLag(false)
            mLiveSessionViewModel.setAllowHandraise(false)
        } else {
            // Use the values from the join response when hybridSession is false
            mLiveSessionViewModel.setZeroLag(v.data.hms.zeroLag)
            val handRaiseAllowed = v.data.hms.allowHandraise
            mLiveSessionViewModel.setAllowHandraise(handRaiseAllowed)
            if (mLiveSessionViewModel.getRoleType() == KEY_ROLE_TYPE) {
                mLiveSessionViewModel.setHandRaiseEnabled(handRaiseAllowed)
                mLiveSessionViewModel.setHandRaiseVisible(handRaiseAllowed)
            }
        }
        // In an active session, only the tutor starts the SDK join; in any other case everyone
        // does.
        if (mLiveSessionViewModel.isSessionActive()) {
            if (isTutor) {
                initHmsSdk(v.data.hms.token)
            }
        } else {
            initHmsSdk(v.data.hms.token)
        }
        mLiveSessionViewModel.setLoading(false)

        setupPlayerView()

        hideHandRaiseIfNeeded()
        mLiveSessionViewModel.setDualVideos(v.data.dualVideos)

        runWithDelay({ applyMetaDataState(v.data.metadata) }, 2000L)
    }

    fun startSessionWithMessage(message: String) {
        // The toast job is started on the main dispatcher inside lifecycleScope (it shows and hides
        // views), so it is cancelled when the activity is destroyed.
        lifecycleScope.launch(Dispatchers.Main) {
            ConnectedToastMessageJob(message)
        }
    }

    /**
     * A forced finish, so a student's cleanup ends on the end-session screen.
     */
    override fun onFinishLiveSessionFromBuyPopup() {
        println("finishLiveSessionFromBuyPopup")
        finishLiveSession(0L, true)
    }

    /**
     * Status 0 shows the speaker-off icon; any other value shows speaker on.
     */
    fun updateSpeakerIcon(speakerStatus: Int) {
        if (speakerStatus == 0) {
            binding?.layoutToolbar?.ivSpeaker?.setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.ic_new_speaker_off)
            )
        } else {
            binding?.layoutToolbar?.ivSpeaker?.setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.ic_new_speaker_on)
            )
        }
    }

    private var muteAllDialog: AlertDialog? = null



    /**
     * Turns one room message action into view model and UI changes: camera, mic, chat, private
     * chat and screen share flags, hand-raise updates and actions, chat messages, polls,
     * leaderboards, pins and blocks. Unknown actions are ignored.
     */
    fun onPeerUpdate(data: MessageActionModel) {

        val userId = dataManager().getUserId()

        Logger.d(
            "LiveSessionActivity",
            "onPeerUpdate: metaDataChanged: assigning meta to participant: ${data}; ${userId}"
        )

        when (data.action) {
            MessageAction.CAM_STATUS ->{
                data.camUpdated?.let {
                    mLiveSessionViewModel?.setCamEnabled(it.cam)
                }
            }
            MessageAction.HR_UPDATE -> {
                // a missing update is treated as hand raise being enabled
                if (data.handraiseUpdated?.hr != false) {
                    // Enabling acts only when hand raise was off. If the user has not raised a
                    // hand and notifications are on, the icon returns 100 ms later while the
                    // bottom controls are visible.
                    if (mLiveSessionViewModel.isHandRaiseEnabled() == false) {
                        mLiveSessionViewModel.setHandRaiseEnabled(true)
                        mLiveSessionViewModel.setHandRaiseIconVisible(true)
                        mLiveSessionViewModel.setHandRaiseFlag(true)
                        if (!(mLiveSessionViewModel.isHandRaised(dataManager().getUserId().toString()))) {
                            if (mLiveSessionViewModel.isNotificationEnabled()) {
                                if (mLiveSessionViewModel.isHandRaiseEnabled()) {
                                    runWithDelay( {
                                        val isBSVisible = binding?.let {
                                            it.bottomControls?.visibility == View.VISIBLE
                                        } ?: false
                                        if (isBSVisible) {
                                            binding?.let {
                                                it.ivHandRaise?.let {
                                                    ViewUtils.show(it)
                                                }
                                            }
                                        }
                                        mLiveSessionViewModel.setVideoVisible(true)
                                        mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_NONE)
                                    }, 100L)
                                }
                            }
                        }

                    }
                } else {
                    // Disabling acts only when hand raise was on. It shows the "tutor disabled"
                    // toast and, 100 ms later, hides the icon if the bottom controls are visible
                    // and resets the state to none.
                    if (mLiveSessionViewModel.isHandRaiseEnabled()) {
                        mLiveSessionViewModel.setHandRaiseEnabled(false)
                        mLiveSessionViewModel.setHandRaiseIconVisible(false)
                        mLiveSessionViewModel.setHandRaiseFlag(false)
                        showMessage(getString(R.string.tutor_has_disabled_handraise), R.drawable.ic_new_hand_raise_message)
                        runWithDelay( {

                            val isBSVisible = binding?.let {
                                it.bottomControls?.visibility == View.VISIBLE
                            } ?: false
                            if (isBSVisible) {
                                binding?.let {
                                    it.ivHandRaise?.let {
                                        ViewUtils.hide(it)
                                    }
                                }
                            }
                            mLiveSessionViewModel.setVideoVisible(false)
                            mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_NONE)

                        }, 100L)
                    }
                }

            }
            MessageAction.HR_ACTION -> {
                if (isTutor) {
                    // On the tutor's side, each participant in the room list is checked. Accepted,
                    // requested and expired touch only the participant whose id matches the
                    // message's user. Revoked refreshes each participant in the list with no id
                    // match.
                    if (AppServices.roomState().participantList().isNotEmpty()) {
                        AppServices.roomState().participantList().forEach { participantData ->

                            when (data.handraiseAction?.handraiseStatus) {
                                HandRaiseState.HR_ACCEPTED -> {
                                    if (data.user?.userId == participantData?.hmsUniqueID) {
                                        Logger.d(
                                            "LiveSessionActivity",
                                            "onPeerUpdate: metaDataChanged: assigning meta to participant: ${participantData?.hmsUniqueID}; ${data.user?.userId}"
                                        )
                                        participantData.handRaiseRequested = false

                                        participantData.studentMetaData =
                                            data.handraiseAction?.handraiseStatus?.name?.let {
                                                HmsStudentMetaData(handRaiseStatus = it)
                                            }
                                        // The accepted student's role becomes "studentwebrtc" when
                                        // zero-lag is on and "student" otherwise; the participant
                                        // is refreshed after the role change.
                                        val role = if (mLiveSessionViewModel.isZeroLagEnabled()) "studentwebrtc" else "student"
                                        mLiveSessionViewModel.updateParticipantRole(role, data.user?.userId ?: "") {
                                            mLiveSessionViewModel.updateParticipant(participantData)
                                        }
                                    }
                                }
                                HandRaiseState.HR_REQUESTED -> {
                                    if (data.user?.userId == participantData?.hmsUniqueID) {
                                        Logger.d(
                                            "LiveSessionActivity",
                                            "onPeerUpdate: metaDataChanged: assigning meta to participant: ${participantData?.hmsUniqueID}; ${data.user?.userId}"
                                        )
                                        participantData?.handRaiseRequested = true

                                        participantData?.studentMetaData =
                                            data.handraiseAction?.handraiseStatus?.name?.let {
                                                HmsStudentMetaData(handRaiseStatus = it)
                                            }

                                        // A new request shows a toast with the student's name. The
                                        // yellow notification icon appears unless the call stats
                                        // fragment is added. A sound plays when sound and
                                        // notifications are both allowed.
                                        showMessage(
                                            String.format(
                                                getString(R.string.has_sent_hand_raise),
                                                data.user?.name
                                            ), R.drawable.ic_new_hand_raise_message
                                        )
                                        if (!callStatsDelegate.isAdded) {
                                            runWithDelay( {
                                                binding?.let {
                                                    it.ivHandRaiseNotification?.let {
                                                        Glide.with(this).load(R.drawable.ic_new_hand_raise_yellow).into(it)
                                                    }
                                                }
                                                binding?.let {
                                                    it.ivHandRaiseNotification?.let {
                                                        ViewUtils.show(it)
                                                    }
                                                }
                                            }, 0L)
                                        }
                                        if (mLiveSessionViewModel.isSoundAllowed()) {
                                            if (mLiveSessionViewModel.isNotificationEnabled()) {
                                                val mediaPlayer: MediaPlayer =
                                                    MediaPlayer.create(
                                                        this,
                                                        R.raw.hand_raise_notication_sound
                                                    )
                                                mediaPlayer.start()
                                            }

                                        }
                                        if (participantData != null) {
                                            mLiveSessionViewModel.updateParticipant(participantData)
                                        }
                                    }
                                    Logger.d("LiveSessionActivity", participantData.toString())
                                }
                                HandRaiseState.HR_EXPIRED -> {
                                    if (data.user?.userId == participantData?.hmsUniqueID) {
                                        Logger.d(
                                            "LiveSessionActivity",
                                            "onPeerUpdate: metaDataChanged: assigning meta to participant: ${participantData?.hmsUniqueID}; ${data.user?.userId}"
                                        )
                                        participantData.handRaiseRequested = false
                                        participantData.studentMetaData =
                                            data.handraiseAction?.handraiseStatus?.name?.let {
                                                HmsStudentMetaData(handRaiseStatus = it)
                                            }
                                        runWithDelay( {
                                            binding?.let {
                                                it.ivHandRaiseNotification?.let {
                                                    ViewUtils.hide(it)
                                                }
                                            }
                                        }, 0L)
                                        mLiveSessionViewModel.updateParticipant(participantData)

                                    }
                                }
                                HandRaiseState.HR_REVOKED -> {
                                    if (participantData != null) {
                                        mLiveSessionViewModel.updateParticipant(participantData)
                                    }
                                }
                                else -> {}
                            }

                        }
                    }
                } else {

                    // On the student's side, only rejected and expired act, and only when the
                    // message's user id, as an Int, is this user's id. The hand raise is reset,
                    // and the view returns to HLS when zero-lag is off, or to the zero-lag view
                    // otherwise.
                    data.handraiseAction?.let { handraiseAction ->

                        when (handraiseAction.handraiseStatus) {
                            HandRaiseState.HR_REQUESTED -> {
                            }
                            HandRaiseState.HR_REVOKED -> {
                            }
                            HandRaiseState.HR_ACCEPTED -> {
                            }
                            HandRaiseState.HR_REJECTED -> {

                                Logger.d(
                                    "LiveSessionActivity",
                                    "messageReceived: HR_REQ_REJ: msg: $data; type: $handraiseAction"
                                )
                                if (isTutor.not()) {
                                    if(mLiveSessionViewModel.isHandRaiseActive()){
                                        // A rejected student with an active hand raise first posts
                                        // a muted mic state.
                                        notifyStudentState(true)
                                    }
                                    val userData = data.user
                                    val isMe = (userData?.userId?.toInt() == dataManager().getUserId())
                                    if (isMe) {
                                        runWithDelay( {
                                            showMessage(
                                                    getString(R.string.handraise_denied),
                                                    R.drawable.ic_new_hand_raise_message
                                            )
                                            mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_NONE)
                                            mLiveSessionViewModel.setHandRaiseRequested(false)
                                        }, 0L)
                                        mLiveSessionViewModel.setHandRaiseStateValue(HandRaiseState.HR_NONE)
                                        if (mLiveSessionViewModel.isZeroLagEnabled() == false) {
                                            mLiveSessionViewModel.setHlsPlayback(null)
                                            switchStudentToHls()
                                            Logger.d(
                                                "LiveSessionActivity",
                                                "HR_REQ_REJ: msg: notisZeroLagEnabled"
                                            )
                                        } else {
                                            Logger.d("LiveSessionActivity", "HR_REQ_REJ: msg: isZeroLagEnabled")
                                            switchStudentViewToZeroLagLive()
                                        }
                                        mLiveSessionViewModel.setHandRaiseProcessing(false)
                                        mLiveSessionViewModel.progressVisibility.postValue(false)
                                    }
                                }
                            }
                            HandRaiseState.HR_EXPIRED -> {

                                val userData = data.user
                                val isMe = (userData?.userId?.toInt() == dataManager().getUserId())
                                if (isMe) {
                                    mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_NONE)
                                    mLiveSessionViewModel.setHandRaiseRequested(false)
                                    if (mLiveSessionViewModel.isZeroLagEnabled() == false) {
                                        mLiveSessionViewModel.setHlsPlayback(null)
                                        switchStudentToHls()
                                    } else {
                                        switchStudentViewToZeroLagLive()
                                    }
                                    mLiveSessionViewModel.setHandRaiseProcessing(false)
                                    mLiveSessionViewModel.progressVisibility.postValue(false)
                                }
                            }
                            else -> {}
                        }
                    }
                }
            }
            MessageAction.PRIVATE_CHAT_STATUS -> {
                data.privateChatUpdated?.let {
                    // The private chat flag goes to the view model as sent.
                    mLiveSessionViewModel.setPrivateChatEnabled(it.pc)
                }

            }
            MessageAction.SCREENSHARE -> {
                val isScreenShared: Boolean = data.screenshareUpdated?.screenshare ?: false
                mLiveSessionViewModel?.setScreenShared(isScreenShared)
            }
            MessageAction.MIC_STATUS -> {
                data.micUpdated?.let {
                    mLiveSessionViewModel.setMicEnabled(it.mic)
                }

            }
            MessageAction.CHAT_STATUS -> {
                data.chatUpdated?.let {
                    mLiveSessionViewModel.setChatEnabled(it.chat, false)
                }
            }
            MessageAction.NEW_CHAT -> {
                val userRole = data.userRole
                val newChat = data.newChat
                val chatMessage = newChat?.chatMessage
                val timeStamp = DateUtils2.convertTime(Date().time, DateUtils2.FORMAT_7)

                // While chat is not allowed and private chat is on, messages from anyone but the
                // tutor are dropped. A student's message in that state is never stored.
                if (mLiveSessionViewModel.isChatAllowed() == false) {
                    if (mLiveSessionViewModel.getChatSettings().pc == true && userRole != "tutor") {
                        return
                    }
                }

                chatMessage?.let {
                    mLiveSessionViewModel.addChatMessage(it)

                    // The message is stored in the view model and the room state as incoming,
                    // time-stamped with the local clock. It is marked as the tutor's when userRole
                    // is "tutor".
                    AppServices.roomState().addMessage(
                        Messages(
                            it?.user?.name ?: "",
                            it?.message,
                            timeStamp ?: "",
                            SessionEvent.INCOMING_MESSAGE.ordinal,
                            it.user?.userId.toString(),
                            false,
                            it.user?.imageUrl,
                            (userRole == "tutor")

                        )
                    )
                }
            }
            MessageAction.UPDATE_LEADERBOARD -> {
                val pollLeaderBoardResults = data.pollLeaderBoardPublished?.pollLeaderBoardResults
                showLeaderboard(pollLeaderBoardResults)
            }
            MessageAction.CREATE_POLL -> {

                if (isTutor.not()) {
                    // Only students react to a new poll, by asking for the active poll through the
                    // poll event stream.
                    AppServices.roomState().pollEvents().post(CreatePollEvent())
                }
            }
            MessageAction.CREATE_POLL_COMMON -> {
                val pollResults = data.metadata?.pollData?.pollResults
                // A POLL_RESULT payload shows its results. Any other type, including none, posts
                // the payload's poll as an update.
                if (pollResults?.type == "POLL_RESULT") {
                    showPollResults(pollResults.options as ArrayList<PollResultData>)
                }
                else if(pollResults?.type == "POLL_CREATED"){
                    AppServices.roomState().pollEvents().post(
                        PollUpdateEvent(data.metadata?.pollData?.poll)
                    )
                }
                else {
                    AppServices.roomState().pollEvents().post(
                        PollUpdateEvent(data.metadata?.pollData?.poll)
                    )
                }
            }
            MessageAction.STUDENT_MIC -> {
                data.studentMic?.let {
                    if (isTutor) {
                        // A true mic value picks the "student muted" text and the mic-off icon.
                        // Only the tutor sees it.
                        showMessage(
                            getString(if (it.mic) R.string.student_muted_the_mic else R.string.student_unmuted_the_mic),
                            if (it.mic) R.drawable.ic_new_microphone_toast_off else R.drawable.ic_new_microphone_toast_on
                        )
                    }
                }
            }
            MessageAction.PIN_MESSAGE -> {

                (data?.pinMsgUpdated?.pin)?.let {
                    // A missing pin clears the pinned chat by storing an empty pair.
                    mLiveSessionViewModel.setPinnedChat(it)
                } ?: kotlin.run {
                    mLiveSessionViewModel.setPinnedChat(PinnedChatData("", ""))
                }
            }
            MessageAction.BLOCK_USER -> {
                (data.userBlocked?.blocked)?.let {
                    // A missing list unblocks everyone by passing an empty list.
                    mLiveSessionViewModel.blockUsers(it)
                } ?: kotlin.run {
                    mLiveSessionViewModel.blockUsers(emptyList())
                }
            }

            else -> {}
        }

    }

    /**
     * onBackPressed lets a student leave through the default back action only when this is true.
     */
    var canExit:Boolean=false

    /**
     * Logs the end tap and asks to quit; tutors also see that students cannot rejoin. Confirm
     * stops timers and overlays and registers the end-data observer, in which students finish to
     * the end screen. It then requests the end, through an entity event or the session end call,
     * and dismisses the dialog. Cancel turns speaker mode off.
     */
    fun showEndSessionDialog() {
        trackLiveClassEvent(
            "batch_live_class_end_click",
            "",
            batchCode.orEmpty()
        )
        ConfirmDialogFragment.newInstance(
            getString(R.string.no_cancel),
            getString(R.string.yes_quite),
            getString(R.string.are_you_sure_you_want_to_quit),
            if (isTutor) (getString(R.string.student_will_not_be_able_to_join_again)) else ""
        ).apply dialog@{
            this.setListener(object : ConfirmDialogListener {
                override fun onConfirm() {

                    this@LiveSessionActivity.prepareForSessionEnd()
                    mLiveSessionViewModel.apply {
                        getEndLiveClassData().observe(
                            this@LiveSessionActivity
                        ) {
                            if (!this@LiveSessionActivity.isFinishing) {
                                this@dialog.dismiss()
                            }
                            // A student who left goes to the end screen, from where Rejoin leads back.
                            if (!isTutor) finishLiveSession(0L, true)
                        }
                        if (isEntityLiveSession()) {
                            postLiveEntityEvent(
                                LiveEntityEvent(
                                    sessionParams.entityName,
                                    getLastSelectedIndex()
                                )

                            )
                        } else {
                            endSession(getLastSelectedIndex(), null, getPollResultCount())
                        }

                    }
                    this@dialog.dismiss()
                }

                override fun onCancel() {
                    setSpeakerMode(false)
                    this@dialog.dismiss()
                }
            })
            show(
                supportFragmentManager,
                this@LiveSessionActivity.getString(R.string.exit)
            )
        }
    }

    override fun onBackPressed() {
        Logger.d("LiveSessionActivity", "onBackPressed: ")
        // While the overlay is shown, back closes it instead of leaving the session
        if (binding?.overlayView?.visibility == View.VISIBLE) {
            // In landscape, the side panel closes only when the network quality fragment is added,
            // and publishing is marked off. In portrait, the side panel closes and the layout
            // returns to fit screen.
            val isLandscape = DeviceUtils.isLandscape(resources)
            if (isLandscape) {
                if (getNetworkQualityDelegate().isAdded) {
                    hideSidePanel()
                }
                mLiveSessionViewModel.isPublishing = false
            } else {
                hideSidePanel()
                setFitScreenView()
            }
        } else
            if (!isTutor && canExit)
                super.onBackPressed()
            else
                showEndSessionDialog()
    }

    /**
     * Built by onVideoSizeChanged. The quality button's branch reads it, so it has to exist by the
     * time that button is tapped.
     */
    lateinit var bitratePopupMenu: BitratePopupMenu


    /**
     * The stats popup anchored to the dots button; a new one is made on every tap.
     */
    var networkMonitor: LayoutPopupWindow? = null
    /**
     * Serves as the play/pause toggle. True resumes playback with the pause icon, false pauses
     * with the play icon and posts a muted state, and each tap flips it.
     */
    var isHostPresent = false
    /**
     * Set by the rewind button, cleared by goToLive, and recomputed by onPlayerSeeked.
     */
    var isSeekedBack = false

    /**
     * Set when the end-call button opens the end dialog.
     */
    var isEndingCall = false

    override fun onClick(view: View?) {
        Logger.d("LiveSessionActivity", "onClick: ")
        when (view?.id) {
            R.id.tvLiveSessionChat, R.id.tvNewMessageCount -> {
                Logger.d("LiveSessionActivity", "onClick: CHAT")
                // The chat tab logs the click before opening the chat. The notifier views refresh
                // the bottom bar first.
                mLiveSessionViewModel.getAnalyticsTracker()?.log(ClickSource.CHAT, mLiveSessionViewModel.getAnalyticsData())
                showChatPanel()
            }

            R.id.ivChatNotifier, R.id.tvMessageCountNotifier, R.id.ivChatSignifier, R.id.tvMessageCount -> {
                Logger.d("LiveSessionActivity", "onClick: CHAT")
                updateBottomBar()
                showChatPanel()
            }

            R.id.tvPeople, R.id.ivPeople, R.id.tvTotalParticipantCount -> {
                // Only a tutor outside restricted mode opens the people panel, and the badge
                // clears.
                if (isTutor && !mLiveSessionViewModel.isRestrictedMode()) {
                    Logger.d("LiveSessionActivity", "onClick: ROOM")
                    showSideMenuFragment(getCallStatsDelegate())
                    binding?.ivPeopleBadge?.hide()
                }
            }

            R.id.ivSpeaker -> {
                Logger.d("LiveSessionActivity", "onClick: VOLUME")
                setVolumeControl()
            }

            R.id.tvSettings -> {
                Logger.d("LiveSessionActivity", "onClick: SETTINGS")
                EventLogger.logEvent("live_class_settings_click", HashMap<String, Any>(), this)
                // Settings opens with the view model's toggles, lock state, restriction, the
                // session's setting switch and the current camera type.
                showSideMenuFragment(
                    LiveSettingsFragment.newInstance(
                        mLiveSessionViewModel.getSettingsConfig().isPrimaryToggleOn(),
                        mLiveSessionViewModel.getSettingsConfig().isSecondaryToggleOn(),
                        mLiveSessionViewModel.isSettingsOptionEnabled(),
                        false,
                        mLiveSessionViewModel.isSettingsLocked().not(),
                        getSessionConfig().isSettingEnabled(),
                        cameraType,
                        mLiveSessionViewModel.isRestrictedMode()
                    )
                )
            }

            R.id.ivBackButton -> {
                Logger.d("LiveSessionActivity", "onClick: BACK")
                onBackPressed()
            }

            R.id.localGLSurfaceView -> {
                Logger.d("LiveSessionActivity", "onClick: VIDEO (surface view)")
            }

            R.id.tvWifiQuality -> {
                Logger.d("LiveSessionActivity", "onClick: WIFI_QUALITY")
            }

            // In landscape, the side panel is closed through the view model and its fragment
            // removed. In portrait, the overlays are hidden. Both then refresh the bottom bar.
            R.id.ivAspectRatio, R.id.tvAspectRatio -> {
                Logger.d("LiveSessionActivity", "onClick: FIT-FULL SCREEN")
                if (ScreenUtils.isLandscape(resources)) {
                    mLiveSessionViewModel.setSidePanelVisible(false)
                    supportFragmentManager.findFragmentById(R.id.fragmentContainer)?.let {
                        supportFragmentManager.beginTransaction().remove(it).commit()
                        binding?.fragmentContainer?.hide()
                    }
                } else
                    hideOverlayViews()
                updateBottomBar()
            }

            R.id.ivVideoQuality -> {
                mLiveSessionViewModel.getAnalyticsTracker()?.log(ClickSource.QUALITY, mLiveSessionViewModel.getAnalyticsData())
                Logger.d("LiveSessionActivity", "onClick: QUALITY OPTIONS")
                // The popup content is measured unbounded to learn its height before showing. The
                // y offset lifts it above the button by the button's height plus its own: a
                // 48-pixel button and 300-pixel popup give -348.
                bitratePopupMenu.getPopupWindow().getContentView().measure(
                    View.MeasureSpec.makeMeasureSpec(
                        0,
                        View.MeasureSpec.UNSPECIFIED
                    ), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
                Logger.d("LiveSessionActivity", "onClick: " + bitratePopupMenu.getPopupWindow().getContentView().measuredHeight)
                bitratePopupMenu.getPopupWindow().showAsDropDown(
                    view,
                    0,
                    -(view?.height ?: 0) - bitratePopupMenu.getPopupWindow().contentView.measuredHeight,
                    Gravity.TOP
                )
            }

            R.id.ivVideoStatus -> {
                view?.isClickable = false
                // The camera flag is inverted, so each tap turns the tutor video the other way.
                setTutorVideo(!mLiveSessionViewModel.getMediaState().cam)
                view?.isClickable = true
            }

            R.id.ivMuteStatus -> {
                view?.isClickable = false
                // The mic flag is inverted before setMuteStatus, which students ignore in favour
                // of their stored state.
                setMuteStatus(!mLiveSessionViewModel.getMediaState().mic)
                view?.isClickable = true
            }

            R.id.ivHandRaise -> {
                Logger.d(
                    "LiveSessionActivity",
                    "onClick: HR: isHandRaised: " + mLiveSessionViewModel.isHandRaised()
                )

                // When a purchase is required, the tap is logged and the purchase flow is reset
                // instead of raising the hand. Otherwise the hand raise is requested.
                if (mLiveSessionViewModel.isPurchaseRequired().orFalse()) {
                    mLiveSessionViewModel.getAnalyticsTracker()
                        ?.log(ClickSource.HANDRAISE, mLiveSessionViewModel.getAnalyticsData())
                    mLiveSessionViewModel.getAnalyticsTracker()
                        ?.logEvent(TriggerType.HANDRAISE, mLiveSessionViewModel.getAnalyticsData())
                    MainThreadHandler.runDelayed(this, 100L)
                    mLiveSessionViewModel.updatePurchaseFlow(false)
                } else {
                    requestHandRaise(true)
                }
            }

            R.id.ivNewEndCall -> {
                Logger.d("LiveSessionActivity", "onClick: END CALL")
                if (mLiveSessionViewModel.getSidePanelVisible().value == true)
                    mLiveSessionViewModel.setSidePanelVisible(false)
                isEndingCall = true
                showEndSessionDialog()
            }

            R.id.ivRotateCamera -> {
                Logger.d("LiveSessionActivity", "onClick: ROTATE CAM")
                view?.isClickable = false
                isCameraRotating = true
                switchCamera()
                view?.isClickable = true
            }

            R.id.tvPolls -> {
                Logger.d("LiveSessionActivity", "onClick: POLL")
                mLiveSessionViewModel.getAnalyticsTracker()?.log(ClickSource.POLL, mLiveSessionViewModel.getAnalyticsData())
                binding?.tvPollBadge?.hide()
                // In portrait, the polls tab shows the SessionComponent helper fragment; in
                // landscape, the polls fragment.
                showSideMenuFragment(if (isPortrait) getHelper() else getPollsFragment())
            }

            R.id.ivPollNotifier, R.id.tvPollNotifier, R.id.ivPollSignifier, R.id.tvPollSignifier -> {
                Logger.d("LiveSessionActivity", "onClick: POLL notifier/signifier")
                updateVideoVisibility(true)
                updateBottomBar()
                binding?.tvPollBadge?.hide()
                showSideMenuFragment(getPollsFragment())
            }

            R.id.ivPlayPause -> {
                if (isHostPresent) {
                    binding?.controlBar?.ivPlayPause?.setImageDrawable(
                        ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_pause_new
                        )
                    )
                    // isHostPresent true means the stream was paused, so this resumes.
                    liveExoPlayer.resume()
                    syncPlaybackStatus()
                } else {
                    binding?.controlBar?.ivPlayPause?.setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.ic_live_play)
                    )
                    liveExoPlayer.pause()
                    notifyStudentStatus(null, true)
                }
                isHostPresent = !isHostPresent
            }

            R.id.ivBack -> {
                liveExoPlayer.rewind()
                // A rewind marks the player as behind live before the controls and live tag
                // refresh.
                isSeekedBack = true

                refreshPlaybackControls(); syncPlaybackStatus()

            }

            R.id.ivForward -> {
                liveExoPlayer.fastForward()
                refreshPlaybackControls(); syncPlaybackStatus()

            }

            R.id.tvGoLiveTag -> {
                // Going to live acts only when the player is more than 10 seconds behind the end
                // of the stream.
                if (isBehindLive()) {
                    goToLive()
                }
            }

            R.id.btn_purchase -> {
                mLiveSessionViewModel.getAnalyticsTracker()?.logEvent(TriggerType.MANUAL_CLICK, mLiveSessionViewModel.getAnalyticsData())
                // Logs a manual purchase tap and resets the purchase flow.
                MainThreadHandler.runDelayed(this, 100L)
                mLiveSessionViewModel.updatePurchaseFlow(false)
            }

            R.id.ivLiveSessionPortraitClose -> {
                // Closing the portrait panel goes through the view model so the chat fragment is
                // marked closed.
                mLiveSessionViewModel.setSidePanelVisible(false)
                mLiveSessionViewModel.onFragmentClosed("ChatFragment")
            }

            R.id.tvLiveSessionChatHeader -> {
                Logger.d("LiveSessionActivity", "onClick: CHAT-PORTRAIT")
                binding?.let { binding ->
                    binding.portraitTabs?.let {
                        it.chatIndicator?.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
                        it.middleIndicator?.setBackgroundResource(0)
                        it.courseIndicator?.setBackgroundResource(0)
                    }
                }
                // Swaps the fragment inside the open panel without the toggle behaviour of
                // showSideMenuFragment.
                replaceSideMenuFragment(getChatFragment())
            }
            R.id.tvLiveSessionChatPolls -> {
                selectPollsTab()
                replaceSideMenuFragment(if (isPortrait) getHelper() else getPollsFragment())
            }
            R.id.tvLiveSessionCourse -> {
                Logger.d("LiveSessionActivity", "onClick: POLL-PORTRAIT")
                binding?.let { binding ->
                    binding.portraitTabs?.let {
                        it.chatIndicator?.setBackgroundResource(0)
                        it.middleIndicator?.setBackgroundResource(0)
                        it.courseIndicator?.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
                    }
                }
                hideKeyboardAndClear()
                binding?.tvPollBadge?.hide()
                replaceSideMenuFragment(getCourseFragment())
            }
            R.id.tvBuyCourse -> {
                Logger.d("LiveSessionActivity", "onClick: Buy Course")
                showSideMenuFragment(getCourseFragment())
            }
            R.id.ivDots -> {
                Logger.d("LiveSessionActivity", "onClick: OPTIONS POPUP")
                // The dots open a stats popup after leaving full screen. Choosing "stats for
                // nerds" starts player stats before showing the stats fragment.
                hideOverlayViews()
                setFitScreenView()
                networkMonitor = LayoutPopupWindow(
                    R.layout.popup_layout_stats_for_nerds,
                    binding?.controlBar?.ivDots!!,
                    object : LayoutPopupWindow.PopupListener {
                        override fun onDismiss() {
                        }

                        override fun onClick(id: Int) {
                            when (id) {
                                R.id.tvStateNerds -> {
                                    prepareStatsForNerds()
                                    CallStatsFragment.newInstance()
                                            .show(supportFragmentManager, getString(R.string.stats_for_nerds))
                                }
                            }
                        }
                    })
                networkMonitor?.show(100f, 50f)
            }
            R.id.ivShareLiveClass -> {
                Logger.d("LiveSessionActivity", "onClick: ivShareLiveClass")
                mLiveSessionViewModel.getAnalyticsTracker()?.log(ClickSource.SHARE, mLiveSessionViewModel.getAnalyticsData())
                val shareHelper = ShareHelper.getInstance()
                // Shares the view model's share link through ShareHelper.
                shareHelper.shareLink(this, mLiveSessionViewModel.getShareLink(), null)
            }
        }

    }

    /**
     * The tutor's mic state saved in onStop and re-applied in onResume when the session was
     * paused.
     */
    private var isMicOn: Boolean = false
    /**
     * The tutor's camera state saved in onStop. setCameraState also writes it from room metadata.
     */
    var isCamOn: Boolean = false
    /**
     * The internet flow collector started in onResume; the next resume cancels it.
     */
    private var internetJob: Job? = null
    private var networkJob: Job? = null
    /**
     * Guard for setObservers, so its observers are added only once.
     */
    private var observersSet = false

    /**
     * Replants logging, hides the title, blocks screenshots with FLAG_SECURE and keeps the screen
     * on before the base onCreate. Injection and layout follow, then the view model, extras,
     * observers, UI, session data and player observers. Finally it checks whether stored poll
     * results belong to this room.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.d("LiveSessionActivity", "onCreate: ")
        // Removing every planted tree before planting LogTree keeps repeated creations from
        // stacking duplicate trees.
        Timber.uprootAll()
        Timber.plant(LogTree())
        // A window feature must be requested before any content view is set, so this runs before
        // setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onCreate(savedInstanceState)
        setupDependencies()
        configureWindow()
        binding = DataBindingUtil.setContentView(this, R.layout.activity_live_session)
        mLiveSessionViewModel = ViewModelProvider(this, vmFactory).get(LiveSessionViewModel::class.java)
        // A missing PARAM_TYPE extra gives -1.
        mLiveSessionViewModel.sessionType = intent.extras?.getInt("PARAM_TYPE") ?: -1
        mLiveSessionViewModel.newServicesEnabled =
            intent.extras?.getBoolean("PARAM_NEW_SERVICES_ENABLED") ?: false
        binding?.viewModel = mLiveSessionViewModel
        binding?.lifecycleOwner = this
        getIntentData()
        setObservers()
        initViews()
        setupUi()
        setViewModelData()
        mLiveSessionViewModel.loadSessionData()
        checkInternetConnection()
        mLiveSessionViewModel.loadMetaData()
        initEventListeners()
        DeviceUtils.register(window, lifecycleScope)
        setupPlayerObservers()
        observeViewModel()

        mLiveSessionViewModel.apply {
            // The stored poll results mark this as a rejoin when their session id equals the room
            // id, ignoring case. If the stored id is null, the result is true only when the room
            // id is null too.
            rejoinSession = getDataManager().getStudentPollResults()?.sessionId.equals(roomId, ignoreCase = true)
            Logger.d("LiveSessionActivity", "isRejoinSession 1: $rejoinSession")
        }
    }

    /**
     * Stops every timer and pending delayed action first. Cleanup runs only when the activity is
     * not changing configuration, is not in full screen, and the session is not active. The view
     * model is then told the screen is finishing.
     */
    override fun onDestroy() {
        DeviceUtils.unregister()
        unregisterReceivers()
        if (!isChangingConfigurations && !isFullScreen) {
            if (!mLiveSessionViewModel.isSessionActive) {
                performCleanUp(0L)
            }
        }
        mLiveSessionViewModel.isFinishing = true
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // For request 16: a permission that needs a rationale shows the settings hint and stops,
        // and a denied one shows the denial toast and finishes. When every permission is granted,
        // network observation starts and a tutor's preview is restarted.
        if (requestCode == 16) {
            // Stays false when no permission was asked or when the loop stops early
            var allGranted = false
            for (permission in permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    showRequiredPermission()
                    allGranted = false
                    break
                }
                if (!hasPermission(permission)) {
                    showPermissionDeniedMessage()
                    allGranted = false
                    break
                }
                allGranted = true
            }
            if (allGranted) {
                observeNetworkChange()
                restartPreview()
            }
        }
    }

    override fun onResume() {
        Logger.d("LiveSessionActivity", "onResume: ")
        // Each resume replaces the previous collectors; they run in the lifecycle scope and end
        // with the activity.
        internetJob?.cancel()
        internetJob = NetworkStatusObserver.internetAvailability(applicationContext).onEach { isAvailable ->
            mLiveSessionViewModel.isInternetObserved = true
            // Availability is passed on only while the internet flow is not paused and no
            // reconnect is running. postValue is used because the collectors run on
            // Dispatchers.Default.
            if (mLiveSessionViewModel.sessionStatus?.isInternetPaused == false) {
                if (!mLiveSessionViewModel.isReconnecting) {
                    mLiveSessionViewModel.isInternetStatusReceived = true
                    mLiveSessionViewModel.sessionStatus?.internetAvailable?.postValue(isAvailable)
                }
            }
        }.launchIn(lifecycleScope + Dispatchers.Default)

        networkJob?.cancel()
        networkJob = NetworkStatusObserver.networkAvailability(applicationContext).onEach { isAvailable ->
            if (mLiveSessionViewModel.sessionStatus?.isNetworkPaused == false) {
                if (!mLiveSessionViewModel.isReconnecting) {
                    mLiveSessionViewModel.sessionStatus?.networkAvailable?.postValue(isAvailable)
                }
            }
        }.launchIn(lifecycleScope + Dispatchers.Default)

        // The first resume follows onCreate and onStart and skips the restore work below;
        // super.onResume runs on both paths, as Android requires.
        if (isFirstLoad) {
            isFirstLoad = false
            super.onResume()
            return
        }
        // After a pause, a tutor sees the preview again, with camera and mic turned back on if
        // they were on at onStop. A student's stream restarts if its video is not showing.
        if (mLiveSessionViewModel.isPaused) {
            if (isTutor) {
                binding?.layoutPreview?.root?.visibility = View.VISIBLE
                binding?.layoutPreview?.root?.invalidate()
                Logger.d("LiveSessionActivity", "OnResume Cam: " + isCamOn)
                Logger.d("LiveSessionActivity", "OnResume Mic: " + isMicOn)
                if (isCamOn) {
                    setTutorVideo(true)
                }
                if (isMicOn) {
                    setMuteStatus(true)
                }

            } else {

                if (!mLiveSessionViewModel.isVideoShown) {
                    runWithDelay({
                        startPlayback(exoPlayerURL)
                    }, 0L)
                }
            }
        }

        // setObservers returns at once after the first call.
        setObservers()
        isRemoteMuted = false
        super.onResume()
    }

    override fun onStart() {
        Logger.d("LiveSessionActivity", "onStart")

        super.onStart()
        // A developer-settings check comes first. Tutors go straight to permissions, and students
        // are first checked for blocked packages.
        when {
            isAdbEnabled() -> showDevSettingsDialog()
            isTutor -> checkPermission()
            else -> checkSecurePackages()
        }
    }

    override fun onStop() {
        Logger.d("LiveSessionActivity", "onStop")
        // Skipped during configuration changes. A tutor outside AMS keeps the camera and mic
        // states for onResume and reports both as off. A student's player is paused.
        if (!isChangingConfigurations) {
            if (isTutor) {
                if (mLiveSessionViewModel.isAms.not()) {
                    Logger.d("LiveSessionActivity", "onStop isAMS")
                    isCamOn = mLiveSessionViewModel.mediaState.cam
                    isMicOn = mLiveSessionViewModel.mediaState.mic
                    AnalyticsTracker.setCamState(false)
                    AnalyticsTracker.setMicState(false)
                }
            } else {
                handleStudentStop()
            }
        }
        super.onStop()
    }

    /**
     * Builds the quality menu only while the quality button is hidden. Once qualities exist the
     * button shows, so later size changes skip this. Choosing auto saves the quality and applies
     * the view model's selected quality.
     */
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        Logger.d(
            "LiveSessionActivity",
            "onVideoSizeChanged: width :" + videoSize.width + " height :" + videoSize.height
        )

        val map = HashMap<String, String>()
        map["Video resolution"] = " width :" + videoSize.width + " height :" + videoSize.height
        val showSelectQualityButton = binding?.layoutPreview?.showSelectQualityButton
        if (showSelectQualityButton?.visibility != View.VISIBLE) {
            mLiveSessionViewModel.playerPosition = liveExoPlayer.currentPosition
            bitratePopupMenu = BitratePopupMenu(getDataManager().getBitrateOptions(), onQualitySelectedListener =
                { isAutoSelect: Boolean, selectedQuality: String ->
                    if (isAutoSelect) {
                        Logger.d("LiveSessionActivity", "onVideoSizeChanged: saving lastSelectedQuality: $selectedQuality")
                        getDataManager().saveSelectedQuality(selectedQuality)
                        liveExoPlayer.setQuality(lifecycleScope, mLiveSessionViewModel.selectedQuality, true)
                    }
                })
            mLiveSessionViewModel.videoHeight = videoSize.height.toString()
            val videoQualities = mLiveSessionViewModel.videoQualities
            bitratePopupMenu.show(this, liveExoPlayer.currentPosition, videoQualities)

            if (mLiveSessionViewModel.videoQualities.size > 0) {
                binding?.layoutPreview?.showSelectQualityButton?.let { ViewUtils.show(it) }
            }
        }
    }

    fun handleOrientationChanges(isPortraitRequested: Boolean) {
        Logger.d("LiveSessionActivity", "handleOrientationChanges: isPortraitRequested: $isPortraitRequested")
        // Portrait locks the orientation, shows the header and bottom bar, and makes the video
        // full width at 40% of the height. The side panel fills the space below the bottom bar.
        // The controls are centred in their layout.
        if (isPortraitRequested) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

            binding?.layoutBottomBar?.let {
                it.tvBottomBar?.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
                it.tvBottomInfo?.setBackgroundResource(0)
            }

            if (mLiveSessionViewModel.isViewerMode())
                binding?.layoutBottomBar?.tvBottomInfo?.show()

            binding?.headerLayout?.show()

            // Portrait: video spans the full width at 40% of the height
            binding?.videoContainer?.updateLayoutParams<ConstraintLayout.LayoutParams> {
                // Height 0 with matchConstraintPercentHeight 0.4 makes the video 40% of the
                // parent's height.
                this.startToStart = binding?.parentLayout?.id!!
                this.topToTop = binding?.parentLayout?.id!!
                this.bottomToBottom = -1
                this.endToStart = -1
                this.height = 0
                this.width = ConstraintLayout.LayoutParams.MATCH_PARENT
                this.matchConstraintPercentHeight = 0.4f

                this.marginStart = 0
                this.marginEnd = 0
                this.topMargin = 0
                this.bottomMargin = 0
            }

            binding?.layoutBottomBar?.root?.visibility = View.VISIBLE
            // Side panel fills the space below the bottom bar
            binding?.sidePanel?.updateLayoutParams<ConstraintLayout.LayoutParams> {
                this.bottomToBottom = binding?.parentLayout?.id!!
                this.endToEnd = binding?.parentLayout?.id!!
                this.startToStart = binding?.parentLayout?.id!!
                this.topToBottom = binding?.layoutBottomBar?.root?.id!!
                this.topToTop = -1
                this.height = 0
                this.width = ConstraintLayout.LayoutParams.MATCH_PARENT
            }

            if (mLiveSessionViewModel.hasControlsLayout()) {
                binding?.layoutControls?.controlsGroup?.updateLayoutParams<ConstraintLayout.LayoutParams> {
                    this.endToStart = -1
                    this.startToEnd = -1
                    this.topToTop = -1
                    this.startToStart = binding?.layoutControls?.root?.id!!
                    this.endToEnd = binding?.layoutControls?.root?.id!!
                    this.bottomToBottom = binding?.layoutControls?.root?.id!!

                    this.marginEnd = 0

                }
            }

            setVideoRoundCorners(false)

            binding?.layoutControls?.ivControlToggle?.show()

            mLiveSessionViewModel.setPortraitMode(true)

        } else {

            // Landscape hides the keyboard, header and bottom bar, and lays the video next to the
            // end panel with 13 dp margins. The side panel takes 40% of the width. The controls
            // sit between their start and end controls with a 12 sdp end margin.
            hideKeyboard()
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

            binding?.layoutBottomBar?.root?.visibility = View.GONE

            val defaultMargin = ImageLoader.convertDpToPixel(13f, this).toInt()

            binding?.headerLayout?.hide()

            // Landscape: video fills the height and ends at the end panel
            binding?.videoContainer?.updateLayoutParams<ConstraintLayout.LayoutParams> {
                this.startToStart = binding?.parentLayout?.id!!
                this.topToTop = binding?.parentLayout?.id!!
                this.bottomToBottom = binding?.parentLayout?.id!!
                this.endToStart = binding?.endPanel?.id!!

                this.height = ConstraintLayout.LayoutParams.MATCH_PARENT
                this.width = 0
                this.marginStart = defaultMargin
                this.marginEnd = defaultMargin

                this.topMargin = defaultMargin
                this.bottomMargin = defaultMargin

            }


            // Side panel sits at the end and takes 40% of the width
            binding?.sidePanel?.updateLayoutParams<ConstraintLayout.LayoutParams> {
                this.bottomToBottom = binding?.parentLayout?.id!!
                this.endToEnd = binding?.parentLayout?.id!!
                this.startToStart = -1
                this.topToBottom = -1
                this.topToTop = binding?.parentLayout?.id!!

                this.height = 0
                this.matchConstraintPercentWidth = 0.4f
                this.width = 0

            }

            if (mLiveSessionViewModel.hasControlsLayout()) {
                binding?.layoutControls?.controlsGroup?.updateLayoutParams<ConstraintLayout.LayoutParams> {
                    this.startToStart=-1
                    this.endToEnd=-1
                    this.endToStart=binding?.layoutControls?.endControl?.id!!
                    this.startToEnd=binding?.layoutControls?.startControl?.id!!
                    this.bottomToBottom=binding?.layoutControls?.startControl?.id!!
                    this.topToTop=binding?.layoutControls?.startControl?.id!!

                    this.marginEnd=resources.dpToPx(R.dimen._12sdp).roundToInt()
                }
            }

            setVideoRoundCorners(true)
            binding?.layoutControls?.ivControlToggle?.hide()
        }

        // Queues the 100 ms portrait height adjustment for both orientations; the arguments are
        // not used.
        adjustVideoAspectRatio(
            0, 0
        )

       updateStreamLayout()

    }

    override fun submitPollOption(selectedPollOptionEntity: OptionData) {
        // An answer given after the poll time is over shows the time-over toast. Otherwise it is
        // sent only if a poll is on screen.
        if (mLiveSessionViewModel.isPollTimeOver().not()) createdPoll?.let {
            submitPollAnswer(
                it, selectedPollOptionEntity
            )
        }
        else {
            showToastRes(R.string.time_over_poll)
        }
    }

    fun updateStreamLayout() {
        if (!isTutor && mLiveSessionViewModel.isActiveSpeaker(dataManager.getLoggedInUserId().toString()).not()
            && mLiveSessionViewModel.isStreamActive()
            && binding?.headerLayout?.isVisible == true
            && (isPresenterMode() || mLiveSessionViewModel.hasScreenShare())
        ) {
            binding?.ivStreamOverlay?.hide()
        } else {
            refreshLayout()
        }

    }

    /**
     * Viewer mode skips the stored metadata. With session data, it stores availability, screen
     * share, values and state, lets a tutor take camera and mic, restores a pin, copies the
     * private chat flag, and lets a student restore polls and the leaderboard. Tutors always
     * refresh their mic and camera afterwards.
     */
    override fun handleSessionMetaData(metaData: MetaDataStateFromDB?) {
        Log.i("LiveSessionActivity","handleSessionMetaDataFromJoinApi invoked with metadata: $metaData")

        if (mLiveSessionViewModel.isViewerMode().not()) {
            if (metaData?.session != null) {
                mLiveSessionViewModel.setMetaDataAvailable(true)
                mLiveSessionViewModel.setScreenShareEnabled(metaData.session?.screenshare == true)
                mLiveSessionViewModel.updateSessionValues(metaData.session)
                mLiveSessionViewModel.updateSessionState(metaData.session)

                if (isTutor) {
                    mLiveSessionViewModel.setCameraEnabled(metaData.session?.cam == true)
                    mLiveSessionViewModel.setMicEnabled(metaData.session?.mic == true)
                }

                metaData.session?.pin?.let { pinnedChatData ->
                    lifecycleScope.launch(
                        Dispatchers.Main,
                        block = { PinnedChatSetter(this@LiveSessionActivity, pinnedChatData).invoke(this) }
                    )
                }

                metaData.peer?.let {

                    it.pcSession.also { pcSession ->
                        mLiveSessionViewModel.setPcSession(pcSession)
                        mLiveSessionViewModel.setPeerPcSession(pcSession)
                    }
                }

                if (isTutor.not()) {
                    val newPoll = metaData.session?.newPoll
                    val lastPoll = metaData.session?.lastPoll
                    applyPollState(
                        newPoll,
                        lastPoll,
                        metaData.session?.pollResults
                    )
                    if (metaData.session?.pollLeaderBoardResults != null) {
                        showLeaderboard(metaData.session?.pollLeaderBoardResults)
                    }

                }

            } else {
                mLiveSessionViewModel.setMetaDataAvailable(false)
            }
        }

        if (isTutor) {
            refreshTutorState()
        }
    }

    fun onPeerUpdate(type: PeerUpdateType, peer: HmsPeer) {
        when (type) {
            PeerUpdateType.PEER_JOINED -> {
                // Only peers whose customer id parses as an Int are handled. A "tutor" or "beam"
                // role counts as 0 and anyone else as 1. A tutor's screen adds only students; a
                // student's adds every peer.
                if (peer.customerId().isValidToInt()) {
                    // 1 for a student peer, 0 for a tutor or beam peer
                    val userTypeEvent =
                        if (peer.role().name() == "tutor" || peer.role().name() == "beam") 0 else 1

                    refreshSessionState()

                    // A tutor peer joined while the current user is a student
                    if (userTypeEvent == 0 && !isTutor) {
                        lifecycleScope.launch(Dispatchers.Main) {
                            OnConnectedHandler(this@LiveSessionActivity).run()
                        }
                    }
                    if ((isTutor && userTypeEvent == 1) || (!isTutor)) {
                        onPeerJoined(userTypeEvent, peer)
                    }

                    // The first tutor metadata a student sees is kept and read for the hand-raise
                    // setting; later tutor joins do not replace it.
                    if (userTypeEvent == 0 && !isTutor && peer.metadata().isValidString()) {
                        Logger.d(
                            "LiveSessionActivity",
                            "onPeerUpdate: PEER_JOINED: tutor; meta: " + peer.metadata()
                        )
                        if (!mLiveSessionViewModel.hasTutorMetaData()) {
                            mLiveSessionViewModel.setTutorMetaData(peer.metadata())
                            updateStudentRaiseHandStatus(peer.metadata())
                        }
                    }
                }
            }

            PeerUpdateType.PEER_LEFT -> {
                Logger.d(
                    "LiveSessionActivity",
                    "onPeerUpdate: PEER_LEFT; name: " + peer.name() + "; cid: " + peer.customerId() + "; pid: " + peer.peerId()
                )
                if (peer.customerId().isValidToInt()) {
                    val userTypeEvent =
                        if (peer.role().name() != "tutor" && peer.role().name() != "beam") 1 else 0
                    Logger.d(
                        "LiveSessionActivity",
                        "onPeerUpdate: : PEER_LEFT: userTypeEvent: " + userTypeEvent
                    )

                    if ((isTutor && userTypeEvent == 1) || (!isTutor)) {
                        Logger.d(
                            "LiveSessionActivity",
                            "onPeerUpdate: PEER_LEFT; calling leftSession; 2"
                        )
                        Logger.d(
                            "LiveSessionActivity", "onPeerUpdate: PEER_LEFT; " + peer.customerId()
                                    + "; " + peer.peerId() + ";"
                        )
                        // The leaving peer is looked up in the participant list by peer id. A
                        // tutor sends the left event only when the peer is found; a student always
                        // sends it. A removed peer whose status was HR_ACC takes the student off
                        // stage.
                        val peerToBeRemoved =
                            AppServices.getInstance().getParticipants()
                                .filter { it.hmsPeer?.peerId() == peer.peerId() }.firstOrNull()
                        Logger.d(
                            "LiveSessionActivity",
                            "onPeerUpdate: PEER_LEFT: peerToBeRemoved: " + peerToBeRemoved?.name
                        )

                        if ((isTutor && peerToBeRemoved != null) || (!isTutor)) {
                            if (peerToBeRemoved != null && peerToBeRemoved.studentMetaData?.handraiseStatus == "HR_ACC") {
                                getCallStatsDelegate().setStudentOnStage(false)
                            }
                            AppServices.getInstance().leftSession(
                                Events(
                                    peer.customerId().toString(),
                                    peer.peerId(),
                                    "",
                                    0,
                                    false,
                                    userTypeEvent,
                                    peer.name(),
                                    ""
                                )
                            )
                        }
                    }

                    // A student shows the tutor-network message when a tutor or beam peer leaves.
                    if (userTypeEvent == 0 && !isTutor) {
                        lifecycleScope.launch(Dispatchers.Main) {
                            NetworkIssueTutorEndDisplay(this@LiveSessionActivity).run()
                        }
                    }

                    Logger.d("LiveSessionActivity", "onPeerUpdate: PEER_LEFT; checking tutor disconnection case")
                    // Tutor disconnection - student side
                    if (!isTutor) {
                        Logger.d("LiveSessionActivity", "onPeerUpdate: PEER_LEFT; current is student; peer role: ${peer.role().name()}")
                        if (peer.role().name() == "tutor") {
                            Logger.d("LiveSessionActivity", "onPeerUpdate: PEER_LEFT; peer left is tutor; ${peer.name()}")
                            if (peer.role()?.name() == "studenthandraise") {
                                Logger.d("LiveSessionActivity", "onPeerUpdate: PEER_LEFT; handraise session & tutor disconnection")
                                mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_REQ_ACC_WITHDRAW)
                                mLiveSessionViewModel.setHandRaiseActive(false)
                                mLiveSessionViewModel.setHandRaiseRequestState(HandRaiseState.HR_NONE)
                            }
                        }
                    } else {
                        Logger.d("LiveSessionActivity", "onPeerUpdate: PEER_LEFT; isTutor")
                        if (peer.role().name() == "studenthandraise") {
                            Logger.d("LiveSessionActivity", "onPeerUpdate: PEER_LEFT; peer left is student; ${peer.name()}")
                        }
                    }
                }
            }

            PeerUpdateType.ROLE_CHANGED -> {
                // Only the local user's own role changes act; the metadata is parsed as student
                // metadata, and a null string gives null.
                if (peer.customerId() != null && peer.customerId() == getDataManager().getUserId()
                        .toString()
                ) {
                    Logger.d(
                        "LiveSessionActivity",
                        "onPeerUpdate: role changed to : " + peer.role().name() + "; pid: " + peer.peerId()
                    )
                    val handraiseStudentMetaData =
                        GsonBuilder().create().fromJson(peer.metadata(), HmsStudentMetaData::class.java)

                    if (!isTutor) {
                        val handRaiseStudentRoles = listOf("studenthandraise")
                        val webrtcStudentRoles = listOf(
                            "student",
                            "studentwebrtc",
                            "demostudent",
                            "demostudentwebrtc"
                        )

                        // Moving back to a plain student role resets the hand raise and the stage
                        // flag, and returns the view to HLS or zero-lag.
                        if (webrtcStudentRoles.contains(peer.role().name())) {
                            if (peer.isLocal()) {
                                if (handraiseStudentMetaData?.handraiseStatus != null) {
                                    // Any of these five statuses resets the hand raise state to
                                    // none.
                                    when (handraiseStudentMetaData.handraiseStatus) {
                                        "HR_REQ",
                                        "HR_ACC",
                                        "HR_REQ_REJ",
                                        "HR_REQ_ACC_WITHDRAW",
                                        "HR_REQ_WITHDRAW",
                                        -> {
                                            mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_NONE)
                                        }
                                    }
                                }

                                mLiveSessionViewModel.setHandRaiseRequestState(HandRaiseState.HR_NONE)
                                mLiveSessionViewModel.setHandRaiseActive(false)

                                if (!mLiveSessionViewModel.isZeroLagEnabled()) {
                                    mLiveSessionViewModel.setTutorTrack(null)
                                    Logger.d(
                                        "LiveSessionActivity",
                                        "onPeerUpdate - TutorTrack: " + mLiveSessionViewModel.getTutorTrack()
                                    )
                                    switchStudentToHls()
                                } else {
                                    Logger.d(
                                        "LiveSessionActivity",
                                        "onPeerUpdate - TutorTrack: isZeroLagEnabled " + mLiveSessionViewModel.getTutorTrack()
                                    )
                                    switchStudentViewToZeroLagLive()
                                }

                                mLiveSessionViewModel.setOnStage(false)

                                mLiveSessionViewModel.getOnStageLiveData().postValue(false)
                            }
                        } else if (handRaiseStudentRoles.contains(peer.role().name())) {
                            if (peer.isLocal()) {
                                mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_ACC)
                                val message = getString(R.string.tutor_accepted_your_handraise)
                                showMessage(message, R.drawable.ic_new_hand_raise_message)
                                mLiveSessionViewModel.setOnStage(true)

                                mLiveSessionViewModel.getOnStageLiveData().postValue(true)

                                switchToHandRaiseView()
                            }
                        } else {
                            Logger.d(
                                "LiveSessionActivity",
                                "onPeerUpdate: ROLE_CHANGED: unhandled role = " + peer.role().name()
                            )
                        }
                    }
                }
            }

            else -> {

            }
        }
    }

    /**
     * Hides the control bar, its status text and the controls layout when the bar is visible. When
     * it is hidden, the bar and status text are shown again.
     */
    fun showHideSessionControls() {
        Logger.d("LiveSessionActivity", "showHideSessionControls: ")
        val isBottomBarVisible = binding?.controlBar?.root?.visibility == View.VISIBLE
        if (isBottomBarVisible) {
            binding?.controlBar?.root?.hide()
            binding?.controlBar?.statusText?.invisible()
            binding?.layoutControls?.root?.hide()
        } else {
            binding?.controlBar?.root?.show()
            binding?.controlBar?.statusText?.show()
            if (binding?.layoutControls?.root?.visibility == View.VISIBLE) {
                binding?.layoutControls?.root?.show()
            }
        }
    }

    /**
     * A true argument shows the mic-off icon and the "mic disabled" toast; false shows the mic
     * icon and "mic enabled".
     */
    fun updateMicStatus(isMuted: Boolean) {
        if (isMuted) {
            binding?.controlBar?.micIcon?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_new_mic_off, theme))
            val message = getString(R.string.mic_disabled)
            showMessage(message, R.drawable.ic_new_microphone_toast_off)
        } else {
            binding?.controlBar?.micIcon?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_new_mic, theme))
            val message = getString(R.string.mic_enabled)
            showMessage(message, R.drawable.ic_new_microphone_toast_on)
        }
    }

    fun onPublishStarted(url: String?) {
        Logger.d("LiveSessionActivity", "onPublishStarted: ")

        // The first publish creates the local participant at the top of the list with this user's
        // role and id. It then notifies the list and sends the participant-added event. Later
        // publishes go to the coroutine instead.
        if (!mLiveSessionViewModel.isParticipantCreated()) {
            Logger.d("LiveSessionActivity", "onPublishStarted: creating participant")
            val participantsList = AppServices.getInstance().getParticipants()
            val name = getUserName()
            val participant = RoomParticipants(
                name,
                AppServices.getInstance().getLocalStreamId(),
                android.R.drawable.sym_contact_card,
                false,
                false,
                SessionEvent.REJECTED.ordinal,
                participantRole,
                getDataManager().getUserId(),
                "",
                false,
                null,
                null
            )
            participantsList.add(0, participant)
            participantsList.size
            AppServices.getInstance().notifyParticipantsChanged()
            AppServices.getInstance().getEventBus().send(
                ParticipantAddedEvent()
            )

            onLocalParticipantAdded()
        } else {
            lifecycleScope.launch(Dispatchers.Main) {
                PublishStartedCoroutine2(url)
            }
        }
        CoroutineScope(Dispatchers.Default).launch {
            val pollVisible: Boolean = isPollVisible
            if (pollVisible) {
                runPublishStartedAction()
            } else if (getDataManager().getSelectedPollOnMainScreen() == lastSelectedIndex.toString()) {
                if (!mLiveSessionViewModel.shouldSkipDelay()) {
                    delay(pollDurationMillis)
                }
            }
        }
    }

    /**
     * Posted to the main thread. Nothing happens once the session has ended. The status views are
     * filled but kept hidden. A tutor sees the disconnect dialog, created once and updated after
     * that. A student sees the status card with the profile image.
     */
    fun showHmsStatus(it: String) {
        Logger.d("LiveSessionActivity", "showHmsStatus: $it")
        runWithDelay({
            if (!mLiveSessionViewModel.isSessionEnded()) {
                binding?.tvHmsStatus?.text = it
                binding?.tvHmsStatus?.gone()
                binding?.llHmsStatus?.gone()

                val endLiveSessionCta = if (isTutor)
                    getString(co.valmera.app.R.string.interact_with_your_students_live_in_the_chat)
                else ""

                if (isTutor) {
                    try {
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

    /**
     * True with the tutor's audio and video enabled hides the card; true with them off shows it
     * with the profile image. False always hides it.
     */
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

    /**
     * Dismisses the no-internet snackbar and pushes the saved camera and mic settings to the view
     * model, then flips the media-toggled analytics flag.
     */
    fun syncCameraAndMic() {
        hideReconnectingView()
        if (snackbar3?.isShown == true && lastMessage == getString(co.valmera.app.R.string.no_internet_error)) {
            snackbar3?.dismiss()
        }
        mLiveSessionViewModel.updateCam(mLiveSessionViewModel.getMediaSettings().cam)
        mLiveSessionViewModel.updateMic(mLiveSessionViewModel.getMediaSettings().mic)
        AnalyticsTracker.setMediaToggled(!AnalyticsTracker.isMediaToggled())
    }

    /**
     * Shows the banner with its text and image; close hides it and the action opens tab id.
     * Students in a multi-course entity with the course service on and enabled for the
     * organisation lose the action.
     */
    fun bindTopBanner(id: Int, text: String) {
        binding?.topBanner?.root?.visible()
        binding?.topBanner?.tvBannerMessage?.text = text
        binding?.topBanner?.ivBannerImage?.let {
            Glide.with(this@LiveSessionActivity).load(getDataManager().getProfileImageUrl()).into(it)
        }
        binding?.topBanner?.ivBannerClose?.setOnClickListener { onCloseClick(it) }

        if (mLiveSessionViewModel.isStudent() && mLiveSessionViewModel.getMmServiceStatus().isTrue()) {
            if (mLiveSessionViewModel.getEntityType() == AppConstants.EntityType.MULTIPLE_COURSE.value) {
                if (mLiveSessionViewModel.getOrganizationDetails()?.mmServiceEnabledOnCourses.isEnabled()) {
                    binding?.topBanner?.tvBannerAction?.gone()
                }
            }
        }

        binding?.topBanner?.tvBannerAction?.setOnClickListener { onTabClick(id, it) }
    }

    /**
     * True also hides the chat signifier and count; every call hides the latest message views.
     */
    fun setChatVisibility(it: Boolean) {
        if (it) {
            binding?.layoutControls?.ivChatSignifier?.gone()
            binding?.layoutControls?.tvMessageCount?.gone()
        }
        binding?.ivChatMessage?.gone()
        binding?.tvLatestMessage?.gone()
    }

    /**
     * The first start response hides the status views, dismisses the loader dialog and shows
     * "connected". Every response marks the session started and running, checks for an active poll
     * and syncs state. Hybrid sessions that show the count start the polling job. The live
     * indicator follows the view model.
     */
    fun onStartSessionResponse() {
        Logger.d("LiveSessionActivity", "onStartSessionResponse: ")
        if (!mLiveSessionViewModel.isSessionAlreadyStarted()) {
            binding?.llHmsStatus?.visibility = View.GONE
            binding?.tvHmsStatus?.visibility = View.GONE
            dismissStatusDialog()
            startSessionWithMessage(getString(co.valmera.app.R.string.connected))
            hideLiveClassStudentLoader()
        }
        mLiveSessionViewModel.setSessionStarted(true)
        mLiveSessionViewModel.setSessionStopped(false)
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
        if (mLiveSessionViewModel.isHybridSession() && !mLiveSessionViewModel.shouldHideCount()) {
            lifecycleScope.launch(Dispatchers.Main) {
                StartSessionResponseJob()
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
            mLiveSessionViewModel.getHandRaiseStatus()
                .value == HandRaiseState.HR_REQ || mLiveSessionViewModel.getHandRaiseStatus().value == HandRaiseState.HR_ACC -> {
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
        // With hand raise disabled and not allowed, only the toast shows. A raised hand opens the
        // cancel dialog. A live player more than 10 seconds behind asks to sync first: position 50
        // 000 with duration 65 000 gives 60 000, which is below 65 000, so the dialog shows.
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
            onRaiseHandClicked()
        }
    }

    /**
     * With the chat open, it is closed before toggling full screen.
     */
    fun onTapAspectRatioFullScreen() {
        Logger.d("LiveSessionActivity", "onTapAspectRatioFullScreen: ")
        if (binding?.chatContainer?.isVisible == true) {
            toggleFullScreenWithChat()
        } else {
            toggleFullScreen()
        }
    }

    @SuppressLint("SetTextI18n")
    fun showChatMessage(latestMessage: String) {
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
        countDownTimer?.cancel()
        startMessageTimer()
    }

    /**
     * Every join adds the peer as a participant; only a tutor role starts with the mic flag on. A
     * previous HR_ACC status on the replaced entry clears the raised flag.
     */
    fun onPeerJoined(eventCode: Int, hmsPeer: HmsPeer) {
        AppServices.instance.getParticipants().forEach {
            Logger.d("LiveSessionActivity", "onPeerUpdate: PEER_JOINED: connid: ${it.connectionID}; cid: ${hmsPeer.peerId}; pid: ${hmsPeer.peerName}")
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
                if (previousState == "HR_ACC") {
                    mLiveSessionViewModel.setHandRaised(false)
                }
            }
        }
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
    /**
     * Hides all three loaders; joinedFlag and the start paths call it.
     */
    fun hideLiveClassStudentLoader() {
        Logger.d("LiveSessionActivity", "hideLiveClassStudentLoader: ")
        binding?.studentLoaderBinding?.root?.hide()
        binding?.loaderBinding?.root?.hide()
        binding?.secondLoaderBinding?.root?.hide()
    }

    fun pausePlayer() {
        Logger.d("LiveSessionActivity", "pausePlayer: ")
        // Only stops playing when ready; the player keeps its media and position.
        if (::liveExoPlayer.isInitialized) {
            liveExoPlayer.setPlayWhenReady(false)
        }
    }

    fun resumeSessionIfNeeded() {
        // A joined session returns at once; otherwise the view model decides whether to resume.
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
        // The end screen gets the session title from the control bar, the course details (empty
        // when missing) and the launch extras. isTutorEnd is true only for a student whose session
        // has ended. SINGLE_TOP reuses an end screen already on top.
        val sessionTitle = binding?.controlBar?.sessionTitle?.text.toString()
        val liveCourseName = mLiveSessionViewModel.getLiveCourseDetails()?.details?.name.orEmpty()
        val liveCourseDescription = mLiveSessionViewModel.getLiveCourseDetails()?.details?.description.orEmpty()
        val liveCourseImageUrl = mLiveSessionViewModel.getLiveCourseDetails()?.details?.imageUrl.orEmpty()
        val liveCourse = mLiveSessionViewModel.getLiveCourseDetails()?.details
        val createIntent = EndSessionActivity.newIntent(
            this,
            sessionName = sessionTitle,
            isTutor = this.isTutor,
            isNewServicesEnabled = mLiveSessionViewModel.newServicesEnabled,
            isTutorEnd = !this.isTutor && isSessionEnded,
            studentCount = mLiveSessionViewModel.getStudentCount().value?.toString(),
            liveSessionId = this.sessionId,
            whoCalledMe = this.whoCalledMe,
            isAgora = this.agoraType,
            list = intent.getStringExtra("PARAM_LIST"),
            sccreen = intent.getStringExtra("PARAM_SCREEN_TYPE"),
            entityType = entityType,
            appLogoUrl = null,
            isTrialClass = intent.getBooleanExtra("PARAM_IS_TRIAL_CLASS", false),
            trialCourseName = liveCourseName,
            description = liveCourseDescription,
            imageUrl = liveCourseImageUrl,
            isCoursePurchased = !mLiveSessionViewModel.isPurchaseRequired(),
            baseCourseId = liveCourse?.id
        )
        createIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(createIntent)
    }

    fun hideMicStatus() {
        Logger.d("LiveSessionActivity", "hideMicStatus: ")
        // For a student without mic permission, the mic icon is hidden, made unclickable and set
        // to mic off.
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

    /**
     * Runs after delayMillis on the main handler even while finishing. Zero-lag players are
     * released; ExoPlayer stops and is detached. Timers, flags, Rx subscriptions and the chat
     * count are cleared, and the screen navigates away unless told to skip or in zero-lag. A
     * failure is logged with session details and closes the screen. The view model store is
     * cleared in every case.
     */
    fun performCleanUp(delayMillis: Long, isEndMeetingCalled: Boolean = false, skipNavigation: Boolean = false) {
        Logger.d("LiveSessionActivity", "performCleanUp")
        mainHandler.postDelayed({
            try {
                try {
                    if (isZeroLagLive()) {
                        setScreenSharing(true)
                        releaseZeroLagPlayer()
                    }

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

                    // A disposed CompositeDisposable disposes anything added later, so disposing
                    // it here ends the live event subscription for good.
                    if (!compositeDisposable().isDisposed) {
                        compositeDisposable().dispose()
                    }

                    mLiveSessionViewModel.isConnected = false

                    mLiveSessionViewModel.resetChatCount()

                    if (!skipNavigation && !isZeroLagLive()) {
                        finishAfterCleanUp(isEndMeetingCalled)
                    }
                }catch (e5: Exception) {
                    Logger.e("LiveSessionActivity", "cleanup_exception: $e5")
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
                // Clearing the store calls onCleared on every view model of this activity.
                viewModelStore.clear()
            }

        }, delayMillis)
    }

    fun sendRoomMessage(message: String?) {
        lifecycleScope.launch(Dispatchers.Main) {
            SendRoomMessageCoroutine(this@LiveSessionActivity, message)
        }
    }

    /**
     * A user who is not the meeting owner, and whose organisation's course service id (null counts
     * as 0) is not a valid id, starts with the session limit. Everyone else starts through the
     * entity request.
     */
    fun callStartSession() {
        Logger.d("LiveSessionActivity", "callStartSession: ")
        if (!mLiveSessionViewModel.isMeetingOwner()) {
            val get = mLiveSessionViewModel.getOrganizationDetails()
            if (!(get?.mmServiceEnabledOnCourses ?: 0).isValidId()) {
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
        // The tag lookup keeps a second warning from opening while one is shown. Ending cleans up
        // after 1 second, and continuing only closes the dialog.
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
        // Posted to the main thread. Outside zero-lag, a raised and unlocked hand with its
        // container visible is disabled and gets the disabled icon.
        runWithDelay({
            if (!isZeroLagLive()) {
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
        // True also hides the camera icon and label; every call hides the speaker icon and status
        // text.
        if (isVisible) {
            binding?.controlBar?.cameraIcon?.hide()
            binding?.controlBar?.cameraLabel?.hide()
        }
        binding?.speakerIcon?.hide()
        binding?.statusText?.hide()
    }

    fun endLiveSession2() {
        // With no participants the session finishes at once. Otherwise the countdown stops and an
        // EndLiveSession message goes to the room.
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

    // On phones, hides the control bar unless the overlay view is showing.
    private fun hideControls() {
        // Only phones without the overlay hide the controls; the auto-hide timer is cancelled and
        // the show-controls hint appears.
        if (!DeviceUtils.isTablet(resources) && binding?.overlayView?.isVisible != true) {
            updateVideoPlaceholder()
            binding?.controlBar?.controlIcon?.let {
                ViewUtils.hide(it)
            }

            binding?.controlBar?.controlText?.let {
                ViewUtils.hide(it)
            }
            autoHideTimer?.cancel()
            onControlsHidden()
        }
    }

    override fun onAudioSinkError(eventTime: AnalyticsListener.EventTime, audioSinkError: Exception) {
    }

    override fun onAudioCodecError(eventTime: AnalyticsListener.EventTime, audioCodecError: Exception) {
    }

    // Members the room's code calls on itself: state flags, delays, player and panel handling.

    var isSessionClosed = false
    /**
     * Set during restartPlayer, so a renderer error in that time does not start a second restart.
     */
    var isPlayerRetrying = false
    /**
     * Set by handleEndState and onSessionLeft. It blocks the renderer restart and feeds the end
     * screen's isTutorEnd.
     */
    var isSessionEnded = false
    var isRendererRecovering = false
    var isChatCountCleared = false
    var isAutoScrollChat = true
    /**
     * Set when a poll result is shown; initiateSession restores it after a reconnect.
     */
    private var isPollResultShown = false
    var selectedOption: OptionData? = null
    /**
     * 0 is chat, 1 polls and 2 course in updateSelectedTab; null opens nothing.
     */
    var selectedTab: Int? = null
    /**
     * Built from the class-started event or the data manager; initPlayer plays it.
     */
    private var playerUrl: String = ""
    var baseDialog: AlertDialog? = null
    var isSpeakerOn = false
    private var isSpeakingNow = false
    private var isSharingScreen = false
    private var isSessionJoinedFlag = false
    /**
     * Cancelled by stopSessionTimers with the other timers.
     */
    internal var sessionTimer: CountDownTimer? = null
    private var statusDialog: AlertDialog? = null
    private var syncToLiveDialog: AlertDialog? = null
    /**
     * The polls panel fragment, created on first use and reused.
     */
    private val pollFragment: Fragment by lazy { SharedInstanceProvider() }
    /**
     * The course and leaderboard fragment, created on first use; leaderboardFragment casts it.
     */
    private val bottomSheetFragment: Fragment by lazy { LiveSessionStoreProvider() }
    /**
     * Alias of the injected data manager, read for the user type.
     */
    private val sessionHelper: DataManager get() = dataManager

    /** Runs [action] after [delayMillis] on the main thread unless the activity is finishing. */
    fun runDelayed(action: () -> Unit, delayMillis: Long) = postDelayedIfAlive(action, delayMillis)

    /**
     * Same behaviour as runDelayed: skipped once the activity is finishing.
     */
    fun runWithDelay(action: () -> Unit, delayMillis: Long) = postDelayedIfAlive(action, delayMillis)

    fun runAfterDelay(action: () -> Unit, delayMillis: Long) = postDelayedIfAlive(action, delayMillis)

    /**
     * Both names return BaseActivity's injected data manager.
     */
    fun getDataManager(): DataManager = dataManager

    fun dataManager(): DataManager = dataManager

    fun getLayoutBinding(): ActivityLiveSessionBinding? = binding

    /**
     * Renamed on the JVM because the property getter would clash with getLayoutBinding().
     */
    @get:JvmName("layoutBindingValue")
    val layoutBinding: ActivityLiveSessionBinding? get() = binding

    fun getRoomId(): String? = mLiveSessionViewModel.getRoomId()

    fun getUserName(): String = if (::userName.isInitialized) userName else ""

    fun getUserType(): Int = sessionHelper.getUserType()

    fun getEntityId(): Int = entityId

    /**
     * Falls back to the session id as text until sessionKey is set.
     */
    fun getEntityKey(): String = if (::sessionKey.isInitialized) sessionKey else sessionId.toString()

    val sessionParams: ParamList get() = paramList

    fun getLastSelectedIndex(): Int = lastSelectedIndex

    fun getPollResultCount(): Int = pollResults.size

    /**
     * A 45-second poll gives 45 000; with no poll or no duration it gives 0.
     */
    fun getPollDurationMillis(): Long = (createdPoll?.duration ?: 0) * 1000L

    /**
     * Renamed on the JVM because the property getter would clash with getPollDurationMillis().
     */
    @get:JvmName("pollDurationMillisValue")
    val pollDurationMillis: Long get() = getPollDurationMillis()

    fun isEntityLiveSession(): Boolean = mLiveSessionViewModel.isEntitySession()

    fun postLiveEntityEvent(event: LiveEntityEvent) {
        mLiveSessionViewModel.endLiveClassForEntity(event)
    }

    fun getLastMessage(): String = lastMessage

    fun getSnackbar(): Snackbar? = snackbar3

    fun isPollVisible(): Boolean = isPollVisible

    /**
     * Keeps the private flag and the view model's poll flag in step.
     */
    fun setPollVisible(visible: Boolean) {
        isPollVisible = visible
        mLiveSessionViewModel.isPollEnabled = visible
    }

    fun getCallStatsDelegate(): CallStats = callStatsDelegate

    fun getNetworkQualityDelegate(): NetworkQuality = networkQualityDelegate

    fun getPollsFragment(): Fragment = pollFragment

    fun getHelper(): Fragment = getSessionComponent()

    fun getCourseFragment(): Fragment = bottomSheetFragment

    /** The settings panel's switches as the server set them for this session. */
    fun getSessionConfig(): SessionConfig = SessionConfig(mLiveSessionViewModel.isSettingsOptionEnabled())

    /** Whether the session lets the settings panel change anything. */
    class SessionConfig(private val settingEnabled: Boolean) {
        // Reports the value fixed when the config was built; it never changes afterwards.
        fun isSettingEnabled() = settingEnabled
    }

    fun getConnectionStartTime(): Long = connectionStartTime

    /**
     * Only the zero-lag message path lowers it, one per message.
     */
    fun setConnectionStartTime(time: Long) {
        connectionStartTime = time
    }

    fun setInSession(inSession: Boolean) {
        isInSession = inSession
    }

    /**
     * False also hides the keyboard; updateTimeBar reads the stored flag.
     */
    fun setKeyboardVisible(visible: Boolean) {
        isKeyboardVisible = visible
        if (!visible) hideKeyboard()
    }

    /**
     * The view model's flag can be null, and null counts as not zero-lag.
     */
    fun isZeroLagLive(): Boolean = mLiveSessionViewModel.isZeroLagEnabled() == true

    fun isSpeakerMode(): Boolean = isSpeakerOn

    /**
     * The icon follows the flag, on for true and off for false.
     */
    fun setSpeakerMode(on: Boolean) {
        isSpeakerOn = on
        updateSpeakerIcon(if (on) 1 else 0)
    }

    fun isSpeaking(): Boolean = isSpeakingNow

    fun setSpeaking(speaking: Boolean) {
        isSpeakingNow = speaking
    }

    fun isScreenSharing(): Boolean = isSharingScreen

    fun setScreenSharing(sharing: Boolean) {
        isSharingScreen = sharing
    }

    /**
     * True only for a tutor after the first session start has cleared isGridLayout.
     */
    fun isPresenterMode(): Boolean = isTutor && !isGridLayout

    fun setFullScreen(fullScreen: Boolean) {
        isFullScreen = fullScreen
    }

    fun joinedFlag() {
        isSessionJoinedFlag = true
        hideLiveClassStudentLoader()
    }

    fun compositeDisposable(): CompositeDisposable = compositeDisposable

    // Player

    fun showPlayer(url: String?) {
        // Stores the URL, builds the player only the first time, and starts playback; an empty URL
        // builds the player but plays nothing.
        exoPlayerURL = url.orEmpty()
        if (!::liveExoPlayer.isInitialized) initExoPlayer()
        startPlayback(url)
    }

    fun playHlsUrl(url: String) {
        hlsUrl = url
        showPlayer(url)
    }

    fun setPlayerUrl(url: String) {
        playerUrl = url
    }

    /**
     * Plays playerUrl in a newly built player; showPlayer then sees it initialised and only starts
     * playback.
     */
    fun initPlayer() {
        exoPlayerURL = playerUrl
        if (::liveExoPlayer.isInitialized) liveExoPlayer.release()
        initExoPlayer()
        showPlayer(playerUrl)
    }

    /**
     * Uses hlsUrl, or exoPlayerURL when it is null.
     */
    fun initHlsPlayer() {
        if (::liveExoPlayer.isInitialized) liveExoPlayer.release()
        initExoPlayer()
        showPlayer(hlsUrl ?: exoPlayerURL)
    }

    /**
     * Rebuilds the player and replays exoPlayerURL; the flags are cleared only after the restart
     * returns.
     */
    fun restartPlayer() {
        isPlayerRetrying = true
        restartExoPlayer()
        showPlayer(exoPlayerURL)
        isPlayerRetrying = false
        isRendererRecovering = false
    }

    fun retryPlayback(delayMillis: Long) {
        runDelayed({ restartPlayer() }, delayMillis)
    }

    fun destExoPlayer() {
        stopExoplayer()
    }

    /**
     * Pauses, then saves the position and releases the player.
     */
    fun stopPlayback() {
        pausePlayer()
        stopExoplayer()
    }

    /**
     * Also clears the paused flag when no player exists.
     */
    fun resumePlayback() {
        if (::liveExoPlayer.isInitialized) {
            liveExoPlayer.setPlayWhenReady(true)
        }
        isPlayerPaused = false
    }

    fun restorePlayer() {
        resumePlayback()
        refreshPlaybackControls()
    }

    fun restorePlayerView() {
        binding?.playerView?.visibility = View.VISIBLE
        hidePlayerLoader()
    }

    fun refreshPlayerState() {
        // Counts as paused unless a player exists and is playing.
        isPlayerPaused = ::liveExoPlayer.isInitialized && liveExoPlayer.getExoPlayer()?.isPlaying != true
        refreshPlaybackControls()
    }

    fun refreshPlaybackControls() {
        binding?.controlBar?.ivPlayPause?.setImageResource(
            if (isPlayerPaused) R.drawable.ic_player_play else R.drawable.ic_player_pause
        )
        syncPlaybackStatus()
    }

    fun syncPlaybackStatus() {
        // The live tag shows at the edge and the go-live tag when more than 10 seconds behind.
        val live = !isBehindLive()
        binding?.controlBar?.tvLiveTag?.visibility = if (live) View.VISIBLE else View.GONE
        binding?.layoutControlBar?.tvGoLiveTag?.visibility = if (live) View.GONE else View.VISIBLE
    }

    /**
     * Position 50 000 with duration 65 000 is behind live; position 58 000 is not, because 68 000
     * is not below 65 000.
     */
    fun isBehindLive(): Boolean = ::liveExoPlayer.isInitialized &&
        liveExoPlayer.getCurrentPosition() + 10_000 < liveExoPlayer.getDuration()

    fun goToLive() {
        // Seeks only an existing player, but always clears isSeekedBack and resumes.
        if (::liveExoPlayer.isInitialized) {
            liveExoPlayer.seekTo(liveExoPlayer.getLiveEdgePosition())
        }
        isSeekedBack = false
        restorePlayer()
    }

    fun onPlayerSeeked() {
        // Recomputes the flag from the player, so a forward seek to the edge clears it.
        isSeekedBack = isBehindLive()
        syncPlaybackStatus()
    }

    fun updateSessionTime(position: Long) {
        binding?.controlBar?.timerText?.text = TimeFormatter.formatMillis(position)
    }

    /**
     * Shows the player view with fit resize and sets up the time bar once.
     */
    fun setupPlayerView() {
        binding?.playerView?.visibility = View.VISIBLE
        binding?.playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        setupTimeBarIfNeeded()
    }

    fun setupPlayerObservers() {
        observeStats()
        observeTrackVariables()
    }

    fun hidePlayerLoader() {
        binding?.viewLoader?.visibility = View.GONE
        binding?.loaderView?.visibility = View.GONE
    }

    /**
     * True only in portrait outside full screen.
     */
    fun shouldResizePlayer(): Boolean = !isFullScreen && isPortrait

    fun releaseWebRtcPlayer() {
        disposeWebRtcView()
        binding?.videoRenderer?.release()
    }

    /**
     * Releasing the zero-lag player also turns zero-lag off in the view model.
     */
    fun releaseZeroLagPlayer() {
        releaseWebRtcPlayer()
        mLiveSessionViewModel.setZeroLag(false)
    }

    fun releaseHlsPlayer() {
        stopExoplayer()
        disposeHlsView()
    }

    fun stopZeroLagView() {
        releaseZeroLagPlayer()
        binding?.surfaceViewRenderer?.visibility = View.GONE
    }

    fun startAntMediaTask() {
        doAntMediaTask()
    }

    /**
     * Plays hlsUrl when it is known; nothing happens otherwise.
     */
    suspend fun hlsStartCoroutine() {
        hlsUrl?.let { playHlsUrl(it) }
    }

    // Views

    fun showPlayerControls(show: Boolean) {
        binding?.layoutPlayerControls?.root?.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun setControlsVisible(visible: Boolean) {
        // Shows or hides both the control bar and the controls layout.
        binding?.controlBar?.root?.visibility = if (visible) View.VISIBLE else View.GONE
        binding?.layoutControls?.root?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun showBottomControls(show: Boolean) {
        binding?.layoutBottomBar?.root?.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun showTopControls(show: Boolean) {
        binding?.controlBar?.root?.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun showVideoControls() {
        // Shows the controls and starts their 3-second auto-hide.
        setControlsVisible(true)
        startAutoHideTimer()
    }

    fun onControlsHidden() {
        binding?.tvShowControls?.visibility = View.VISIBLE
    }

    fun handleSingleTap() {
        showHideSessionControls()
    }

    fun handleDoubleTap() {
        toggleFullScreen()
    }

    fun toggleFullScreen() {
        // Chooses the layout from the current flag and then flips it.
        if (isFullScreen) setFitScreenView() else setFullScreenView()
        isFullScreen = !isFullScreen
    }

    fun toggleFullScreenWithChat() {
        binding?.chatContainer?.visibility = View.GONE
        toggleFullScreen()
    }

    fun resetVideoLayout() {
        binding?.videoContainer?.updateLayoutParams<ConstraintLayout.LayoutParams> {
            // MATCH_CONSTRAINT is 0, so both sizes come from the container's constraints.
            width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
            height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
        }
    }

    /** Lays the video out in [paneCount] panes; with one pane the video views leave the layout. */
    fun updateVideoLayout(paneCount: Int = 2) {
        // One pane hides the video container and skips the rest.
        if (paneCount == 1) {
            binding?.videoContainer?.visibility = View.GONE
            return
        }
        if (isGridLayout) resetVideoLayout()
        updateStreamLayout()
    }

    fun applyVideoVisibility() {
        // The local renderer shows only with the camera on; otherwise the camera placeholder
        // shows.
        val cam = mLiveSessionViewModel.mediaState().cam
        binding?.surfaceViewRenderer?.visibility = if (cam) View.VISIBLE else View.GONE
        showCameraPlaceholder(!cam)
    }

    fun showVideoViews() {
        binding?.videoContainer?.visibility = View.VISIBLE
        binding?.placeholderView?.visibility = View.GONE
    }

    fun showVideoContainer() {
        binding?.videoContainer?.visibility = View.VISIBLE
    }

    fun updateVideoViews() {
        showVideoViews()
        updateVideoPlaceholder()
    }

    fun showCameraPlaceholder(show: Boolean) {
        binding?.viewPlaceholder?.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun showSlotPlaceholder() {
        // The slot placeholder hides with the camera on and shows with it off.
        binding?.placeholderView?.visibility =
            if (mLiveSessionViewModel.mediaState().cam) View.GONE else View.VISIBLE
    }

    fun showCamControls() {
        // Only tutors see the video and mic buttons.
        binding?.layoutControls?.ivVideo?.visibility = if (isTutor) View.VISIBLE else View.GONE
        binding?.layoutControls?.ivMic?.visibility = if (isTutor) View.VISIBLE else View.GONE
    }

    fun resetMenuVisibility() {
        // View.VISIBLE is 0, which is the show branch of setMenuVisibility.
        setMenuVisibility(View.VISIBLE, true)
    }

    fun hideOverlayViews() {
        binding?.overlayView?.visibility = View.GONE
        binding?.viewOverlay?.visibility = View.GONE
    }

    /**
     * The waiting views hide only when the stream is active.
     */
    fun hideEmptyStreamViewIfNeeded() {
        if (mLiveSessionViewModel.isStreamActive()) {
            binding?.waitingView?.visibility = View.GONE
            binding?.layoutWaiting?.visibility = View.GONE
        }
    }

    fun viewBottomGestureIfNeeded() {
        // Only a student in portrait sees the show-controls hint.
        if (!isTutor && isPortrait) binding?.tvShowControls?.visibility = View.VISIBLE
    }

    fun showHideTutorProfilePic(show: Boolean) {
        binding?.includeTutorVideoDisabledLayout?.root?.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun setTutorStatusMessage(message: String) {
        binding?.includeTutorVideoDisabledLayout?.tvDisabledMessage?.text = message
        setStatusText(message)
    }

    /**
     * With hasVideo, isOn is read as the tutor's camera flag for the video message; otherwise it
     * picks the tutor mic text.
     */
    fun getMuteStatusMessage(isOn: Boolean, hasVideo: Boolean = false): String = when {
        hasVideo -> getVideoOffMessage(isOn, false)
        isOn -> getString(R.string.tutor_mic_is_unmuted)
        else -> getString(R.string.tutor_mic_is_muted)
    }

    fun updateTutorMicStatus(isOn: Boolean) {
        binding?.controlBar?.micIcon?.setImageResource(
            if (isOn) R.drawable.ic_new_microphone_toast_on else R.drawable.ic_new_microphone_toast_off
        )
    }

    /**
     * Camera on hides the video-off badge and the profile picture; off shows both.
     */
    fun tutorCameraStatusUpdateToStudentSite(isCamOn: Boolean) {
        binding?.controlBar?.ivVideoStatus?.visibility = if (isCamOn) View.GONE else View.VISIBLE
        showHideTutorProfilePic(!isCamOn)
    }

    fun updateUiOnTutorCameraEnabled(enabled: Boolean) {
        tutorCameraStatusUpdateToStudentSite(enabled)
        setTutorStatusMessage(getVideoOffMessage(enabled, false))
    }

    fun updateUiOnTutorMicEnabled(enabled: Boolean) {
        updateTutorMicStatus(enabled)
        setTutorStatusMessage(getMuteStatusMessage(enabled))
    }

    fun showStatusToast(message: String, iconRes: Int) {
        showMessage(message, iconRes)
    }

    /**
     * Always a long snackbar with anchor 0.
     */
    fun showErrorMessage(message: String) {
        showSnackbar(message, Snackbar.LENGTH_LONG, 0)
    }

    fun showError(message: String) {
        showErrorMessage(message)
    }

    fun showSessionSnackbar(message: String, duration: Int, anchor: Int) {
        showSnackbar(message, duration, anchor)
    }

    fun onStatusShown() {
        // Shows the video-off text, in the self wording for tutors.
        binding?.statusText?.text = getVideoOffMessage(false, isTutor)
    }

    fun updateViewState(isCameraOn: Boolean) {
        binding?.surfaceViewRenderer?.visibility = if (isCameraOn) View.VISIBLE else View.GONE
    }

    fun setCameraState(isOn: Boolean) {
        // Stores the flag; setCameraIconVisible(!isOn) hides the camera icon when the camera is
        // off.
        isCamOn = isOn
        setCameraIconVisible(!isOn)
    }

    /**
     * Null counts as off.
     */
    fun getCameraState(cam: Boolean?): Boolean = cam == true

    fun setAutoScroll(autoScroll: Boolean) {
        isAutoScrollChat = autoScroll
    }

    fun setChatCountText(text: String) {
        binding?.layoutControls?.tvMessageCount?.text = text
        // Setting a count marks the badge as not cleared.
        isChatCountCleared = false
    }

    fun updateVolumeLevel(level: Int) {
        binding?.layoutControls?.seekBar?.progress = level
    }

    fun setupSeekBar() {
        setSeekBar()
    }

    /** Restarts the session countdown from the expected duration. */
    fun updateTimer() {
        // Starts a new session countdown each call.
        CurrentSessionTimer().start()
    }

    fun stopSessionTimers() {
        // Cancels every timer this screen holds, skipping null ones.
        sessionTimer?.cancel()
        countDownTimer?.cancel()
        pollCountdownTimer?.cancel()
        autoHideTimer?.cancel()
    }

    fun startMessageTimer() {
        // Replaces countDownTimer; after 5 seconds the latest message hides.
        countDownTimer = object : CountDownTimer(5_000L, 1_000L) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                binding?.tvLatestMessage?.visibility = View.GONE
            }
        }.start()
    }

    fun setProgressMessage(message: String) {
        binding?.tvLoadingMessage?.text = message
    }

    fun showProgress() {
        binding?.loadingView?.visibility = View.VISIBLE
    }

    fun hideReconnectingView() {
        binding?.reconnectView?.visibility = View.GONE
    }

    fun showSyncToLiveDialog() {
        // Only one sync dialog at a time; Go live jumps to the edge.
        if (syncToLiveDialog?.isShowing == true) return
        syncToLiveDialog = AlertDialog.Builder(this)
            .setMessage(R.string.sync_to_live_message)
            .setPositiveButton(R.string.go_live) { dialog, _ ->
                goToLive()
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    fun dismissStatusDialog() {
        // Dropping the reference lets getLoadingDialog return null afterwards.
        statusDialog?.dismiss()
        statusDialog = null
    }

    fun getLoadingDialog(): AlertDialog? = statusDialog

    fun delayedFinish(delayMillis: Long) {
        // Posted, so it is skipped if the activity is finishing when the delay ends.
        runDelayed({ finishSession() }, delayMillis)
    }

    fun onProfileViewClick(view: View) {
        // Each tap flips the tutor card between visible and gone.
        binding?.layoutTutorInfo?.root?.visibility =
            if (binding?.layoutTutorInfo?.root?.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    fun onCloseClick(view: View) {
        binding?.topBanner?.root?.visibility = View.GONE
    }

    fun onTabClick(id: Int, view: View) {
        selectedTab = id
        updateSelectedTab()
    }

    fun updateSelectedTab() {
        // Other values, including null, open nothing.
        when (selectedTab) {
            0 -> showChatPanel()
            1 -> selectPollsTab()
            2 -> showSideMenuFragment(getCourseFragment())
        }
    }

    fun selectPollsTab() {
        // Sets the polls tab and toggles the polls panel.
        selectedTab = 1
        showSideMenuFragment(getPollsFragment())
    }

    fun showChatPanel() {
        // The chat container shows first, then the side panel toggles the chat fragment and the
        // unread count resets.
        binding?.chatContainer?.visibility = View.VISIBLE
        showSideMenuFragment(getChatFragment())
        AppServices.getInstance().resetChatCount()
    }

    fun hideSidePanel() {
        // Hides the side panel and removes its fragment.
        binding?.sidePanel?.visibility = View.GONE
        removeSideMenuFragment()
    }

    fun disposeSideMenuFragment() {
        // Removes the fragment and hides the container, so the next showSideMenuFragment opens
        // again.
        removeSideMenuFragment()
        binding?.sideMenuContainer?.visibility = View.GONE
    }

    fun onFragmentChanged() {
        updateBottomBar()
    }

    fun updateBottomBar() {
        // The bottom bar hides while the side menu container is visible.
        binding?.layoutBottomBar?.root?.visibility =
            if (binding?.sideMenuContainer?.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    fun hideKeyboardAndClear() {
        hideKeyboard()
        isKeyboardVisible = false
    }

    fun applyOrientation(isPortraitNow: Boolean) {
        // Portrait also switches to the fit-screen layout.
        isPortrait = isPortraitNow
        if (isPortraitNow) setFitScreenView()
    }

    fun configureWindow() {
        // Leaves the orientation to the system and keeps the screen on.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun setupUi() {
        // Runs on every call, so each UI setup registers the click and time bar listeners again.
        updateEndButtonText()
        setClickListeners()
        setupTimeBar()
    }

    fun initSessionUi() {
        // Used by both join handlers before they read the rest of the response.
        setupUi()
        setDefaultParticipantCount()
    }

    fun setupSessionViews() {
        showVideoViews()
        updateHandRaiseView()
    }

    fun restoreSessionViews() {
        hideReconnectingView()
        showVideoViews()
    }

    fun resetSessionViews() {
        hideOverlayViews()
        showVideoContainer()
    }

    fun refreshLayout() {
        updateStreamLayout()
    }

    fun prepareStatsForNerds() {
        // Starts stats only when a player exists.
        if (::liveExoPlayer.isInitialized) {
            liveExoPlayer.getExoPlayer()?.let { mLiveSessionViewModel.observePlayerStats(it) }
        }
    }

    fun bottomPollSheet() {
        // Shows the bottom panel while a poll is visible.
        binding?.layoutBottomPanel?.visibility = if (isPollVisible) View.VISIBLE else View.GONE
    }

    /**
     * Reports whether the layout has the bottom panel; a null binding gives false.
     */
    fun isBottomSheetUIReady(): Boolean = binding?.layoutBottomPanel != null

    // Session

    fun initializeLiveSession() {
        initSession()
    }

    fun startSession() {
        callStartSession()
    }

    fun onSessionStarted() {
        // Marks the session started and hides the loaders.
        mLiveSessionViewModel.setSessionStarted(true)
        hideLiveClassStudentLoader()
    }

    fun onJoinHmsSession(model: JoinHMSSessionResponseModel) = handleJoinSessionResponse(model)

    fun onJoinHmsSessionV3(model: JoinHmsSessionResponseV3) = handleJoinSessionResponseV3(model)

    fun applyExistingSessionV3(data: ExistingDataV3) = setSessionData(data)

    fun applyMetaDataState(metaData: MetaDataStateFromDB?) = handleSessionMetaData(metaData)

    fun applyMetaDataValues(values: HMSMetaDataValues?) = handleMetaDataChange(values)

    suspend fun metaDataChangeCoroutine(values: HMSMetaDataValues?) {
        // Stores the metadata values and refreshes the hand-raise view.
        mLiveSessionViewModel.metaDataValues = values
        updateHandRaiseView()
    }

    fun rejoinSession() {
        rejoinHMSSession()
    }

    fun syncSessionState() {
        mLiveSessionViewModel.syncSessionState()
    }

    fun sessionDisconnected() {
        // Only clears the connection flag.
        isHmsConnected = false
    }

    fun onNetworkDisconnected() {
        // Clears the flag and shows the no-internet snackbar.
        isHmsConnected = false
        showErrorMessage(getString(R.string.no_internet_error))
    }

    fun runInternetFlow() {
        checkInternetConnection()
    }

    fun handleSessionFailure() {
        // Turns off the loading flag and every loader.
        mLiveSessionViewModel.setLoading(false)
        hideLiveClassStudentLoader()
    }

    fun showSessionError(message: String) {
        showSessionErrorDialog(-1, message)
    }

    fun showSessionErrorDialog(code: Int, message: String?) {
        // An empty message becomes the generic text. Without the alert dialog it falls back to a
        // snackbar.
        val text = if (message.isNullOrEmpty()) getString(R.string.something_went_wrong_try_again) else message
        Logger.e(TAG, "session error $code: $text")
        alertDialog?.let { DialogUtils.showMessage(it, text) } ?: showErrorMessage(text)
    }

    fun showSessionEndError(message: String) {
        // Shows the error and leaves the session 3 seconds later without forcing it.
        showSessionError(message)
        runDelayed({ exitSession(false) }, 3_000L)
    }

    fun disconnectHms(delayMillis: Long, removeHmsSdk: Boolean = false) {
        // Sends the leave event for the entity and, when asked, leaves the SDK room as well.
        runDelayed({
            mLiveSessionViewModel.sendLeaveEvent(LiveEntityEvent(sessionParams.entityName, entityId))
            if (removeHmsSdk) AppServices.getInstance().leaveRoom()
        }, delayMillis)
    }

    fun leaveSession(delayMillis: Long, isForceful: Boolean) {
        // Both actions are posted with the same delay, and Handler runs them in posting order, so
        // the room is left before the screen exits.
        disconnectHms(delayMillis, true)
        runDelayed({ exitSession(isForceful) }, delayMillis)
    }

    fun finishLiveSession(delayMillis: Long, isForceful: Boolean) {
        // A forced finish makes a student's cleanup open the end screen.
        performCleanUp(delayMillis, isEndMeetingCalled = isForceful)
    }

    fun finishSession() {
        // Only a tutor's finish counts as ending the meeting.
        performCleanUp(0L, isEndMeetingCalled = isTutor)
    }

    fun finishAfterCleanUp(isEndMeetingCalled: Boolean) {
        // Only students who ended the meeting see the end screen before the activity closes.
        if (isEndMeetingCalled && !isTutor) openEndSessionScreen()
        closeActivity()
    }

    fun onCleanUpFailed() {
        closeActivity()
    }

    fun onSessionLeft() {
        // Marks the session both closed and ended.
        isSessionClosed = true
        isSessionEnded = true
    }

    fun endLifeCycle() {
        mLiveSessionViewModel.setLoading(false)
    }

    fun handleEndState(ended: Boolean?) {
        // Only true ends the session; it shows the tutor-ended error and exits after 3 seconds.
        if (ended == true) {
            isSessionEnded = true
            showSessionEndError(getString(R.string.tutor_ended_session))
        }
    }

    fun handleStudentStop() {
        // Students pause the player when the screen stops.
        if (!isTutor) pausePlayer()
    }

    fun unregisterReceivers() {
        // Stops all timers and removes every pending handler action, including delayed cleanups.
        stopSessionTimers()
        mainHandler.removeCallbacksAndMessages(null)
    }

    fun showRequiredPermission() {
        Toast.makeText(this, R.string.enable_permissions_from_settings, Toast.LENGTH_LONG).show()
    }

    fun restartPreview() {
        // Only a tutor's surface view is set up again.
        if (isTutor) initTutorSurfaceView()
    }

    suspend fun enableCameraCoroutine() {
        // Turns the camera on in the view model and updates the renderer and placeholder.
        mLiveSessionViewModel.setCameraEnabled(true)
        applyVideoVisibility()
    }

    fun switchCamera() {
        isCameraRotating = true
        // 0 becomes 1 and any other value, including -1, becomes 0.
        cameraType = if (cameraType == 0) 1 else 0
        applyCameraTypeState()
    }

    fun finishCameraRotation() {
        isCameraRotating = false
        // Mirrors only for 0, the value checked against the front camera.
        binding?.localGLSurfaceView?.setMirror(cameraType == 0)
    }

    fun setTutorVideoTrack(roomId: String?) {
        Logger.d(TAG, "setTutorVideoTrack: $roomId")
        // Shows the video views only when a tutor track exists.
        mLiveSessionViewModel.getTutorTrack()?.let { showVideoViews() }
    }

    fun applyMessageAction(model: MessageActionModel?) {
        // A null model is ignored.
        model?.let { onPeerUpdate(it) }
    }

    fun applyIceTransportPolicy(type: String?, payload: String?) {
        Logger.d(TAG, "ice state: $type $payload")
    }

    fun handleMessage(message: String?) {
        // Empty or null messages are not shown.
        if (!message.isNullOrEmpty()) showChatMessage(message)
    }

    fun onLocalParticipantAdded() {
        // Refreshes the first participant, the local one added at index 0.
        AppServices.getInstance().getParticipants().firstOrNull()?.let { mLiveSessionViewModel.updateParticipant(it) }
    }

    fun runPublishStartedAction() {
        PublishStartedCoroutine2(mLiveSessionViewModel.getRoomId())
    }

    fun notifyStudentState(isMuted: Boolean) {
        // Sends the StudentMic message with this flag.
        postStudentAudioStatus(isMuted)
    }

    fun notifyStudentStatus(message: String?, isMuted: Boolean) {
        // Shows the message first when one is given.
        message?.let { showToast(it, Toast.LENGTH_SHORT) }
        notifyStudentState(isMuted)
    }

    // Polls

    suspend fun pollCoroutine(isRetry: Boolean) {
        // The countdown uses the poll's duration in milliseconds, 0 when missing. A retried poll
        // keeps the current visibility.
        createdPoll?.let { poll ->
            startPollTimer((poll.duration ?: 0) * 1000L)
            if (!isRetry) setPollVisible(true)
        }
    }

    /** Shows the leaderboard in the polls panel; a null board closes the panel. */
    suspend fun leaderboardCoroutine(leaderboard: List<LeaderboardData>?) {
        // A null board closes the polls panel if it is added; a list is copied into the view model
        // and the panel toggled.
        if (leaderboard == null) {
            if (getPollsFragment().isAdded) removeSideMenuFragment()
            return
        }
        mLiveSessionViewModel.setLeaderboardList(ArrayList(leaderboard))
        showSideMenuFragment(getPollsFragment())
    }

    fun handlePollCreated(pollData: CreatedPollData?, isNew: Boolean) {
        // A poll that is not new is shown as a retry.
        createdPoll = pollData
        showPoll(pollData, !isNew)
    }

    fun handlePollResultHms(data: PollResultDataHMS) = applyPollResults(data)

    fun showPollResults(results: ArrayList<PollResultData>) = populatePollResults(results)

    fun showPollOptions(options: List<PollResultData>) = populatePollResults(ArrayList(options))

    fun showPollResult(poll: CreatedPollData, option: OptionData) {
        // Marks the result as shown before sending the option.
        isPollResultShown = true
        submitPollOption(poll, option)
    }

    fun submitPollAnswer(poll: CreatedPollData, option: OptionData) {
        // Remembers the option so a reconnect can show its result again.
        selectedOption = option
        submitPollOption(poll, option)
    }

    fun applyPollState(newPoll: CreatedPollData?, lastPoll: CreatedPollData?, results: PollResult?) {
        setupPollOnRejoin(newPoll, lastPoll, results)
    }

    fun handleOptionData(poll: CreatedPollData?) {
        // A null poll is ignored.
        if (poll != null) handlePollCreated(poll, true)
    }

    // Hand raise

    fun handleHandRaiseState(state: HandRaiseState?) {
        state?.let { updateHandRaiseStatus(it) }
    }

    fun checkHandRaise(metaData: HMSMetaDataValues?) {
        // Updates the hand-raise view even without metadata.
        if (metaData != null) handleMetaDataChange(metaData)
        updateHandRaiseView()
    }

    fun onHandRaiseClicked(clicked: Boolean) {
        if (clicked) onRaiseHandClicked()
    }

    fun raiseHand() {
        requestHandRaise(false)
    }

    fun disableHandRaise() {
        // Turns hand raise off and hides its button.
        mLiveSessionViewModel.setHandRaiseEnabled(false)
        updateHandRaiseVisibility(true)
    }

    fun setHandRaiseBlocked(blocked: Boolean) {
        // Blocked dims the button to half opacity and disables it.
        binding?.ivHandRaise?.isEnabled = !blocked
        binding?.ivHandRaise?.alpha = if (blocked) 0.5f else 1f
    }

    fun resetHandRaise() {
        // Back to no hand raise, with the button enabled.
        mLiveSessionViewModel.setHandRaiseState(HR_NONE)
        setHandRaiseBlocked(false)
        updateHandRaiseView()
    }

    fun setHandRaiseVisibility(visible: Boolean) {
        updateHandRaiseVisibility(!visible)
    }

    fun toggleHandRaiseView() {
        // Hides the button whenever hand raise is disabled.
        updateHandRaiseVisibility(!mLiveSessionViewModel.isHandRaiseEnabled())
    }

    fun updateHandRaiseView() {
        updateHandRaiseVisibility(!mLiveSessionViewModel.isHandRaiseEnabled())
    }

    fun showHandRaiseView() {
        binding?.handRaiseContainer?.visibility = View.VISIBLE
    }

    fun refreshTutorState() {
        // Sends the negated mic flag to setMuteStatus and applies the camera state.
        setMuteStatus(!mLiveSessionViewModel.mediaState().mic)
        setCameraState(mLiveSessionViewModel.mediaState().cam)
    }

    // Dialogs

    fun createLeaveDialog(): AlertDialog = createErrorDialog()

    fun createAlertDialog(): AlertDialog = createErrorDialog()

    fun createMuteDialog(): AlertDialog = createErrorDialog()

    fun createInternetFlowDialog(): AlertDialog = buildFallbackDialog()

    fun observeLiveSessionEvents() {
        lifecycleScope.launch { ObserveLiveEventsCoroutine() }
    }

    fun observeSessionEvents() {
        observeError()
        observeInternetConnection()
    }

    fun observeTutorStatus() {
        observeInternetFlowNotWorkingDialog()
    }

    // Members the built helpers call

    fun isLiveExoPlayerInitialized(): Boolean = ::liveExoPlayer.isInitialized

    fun getSessionManager(): LiveSessionManager = LiveSessionManager.getInstance()

    fun showIconToast(message: String, iconRes: Int) {
        showMessage(message, iconRes)
    }

    fun showToastMessage(message: String, duration: Int) {
        showToast(message, duration)
    }

    fun showStatusMessage(message: String) {
        setStatusMessage(message)
        startSessionWithMessage(message)
    }

    /** Turns the caption overlay on or off for the current hand-raise state. */
    fun applyCi(enabled: Boolean) {
        binding?.tvLiveNotifications?.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    fun onHandRaiseWithdrawn() {
        updateHandRaiseView()
    }

    fun handleReconnect() {
        hideReconnectingView()
        rejoinSession()
    }

    fun onReconnected() {
        isHmsConnected = true
        restoreSessionViews()
    }

    /** Records the connection state: 0 connecting, 1 connected, anything else disconnected. */
    fun updateConnectionState(state: Int) {
        // 1 is connected and 0 is connecting; any other value clears both.
        isHmsConnected = state == 1
        mLiveSessionViewModel.setConnecting(state == 0)
    }

    fun setPollResultShown(shown: Boolean) {
        isPollResultShown = shown
    }

    /** Stops the timers and hides the overlays before the end-of-session request goes out. */
    fun prepareForSessionEnd() {
        stopSessionTimers()
        hideOverlayViews()
    }

    fun applyStartBtnState() {
        updateEndButtonText()
    }

    fun applyUiStateWarning() {
        hideOverlayViews()
        setStatusText(getString(R.string.tutor_ended_session))
    }

    fun setShowResolutionDialog(show: Boolean) {
        // Shows or hides the quality button in the preview.
        binding?.layoutPreview?.showSelectQualityButton?.visibility = if (show) View.VISIBLE else View.GONE
    }

    // ---- helpers' members: playback, leaderboard and participants ----

    fun setUserName(name: String) {
        userName = name
    }

    /** The room's leaderboard panel (the session store fragment). */
    val leaderboardFragment: sessionstore.SessionStoreFragment
        get() = bottomSheetFragment as sessionstore.SessionStoreFragment

    /** Tells the people panel, and whatever else follows the participant list, to show it again. */
    fun updateParticipantViews() = AppServices.getInstance().notifyParticipantsChanged()

    /** Reads the room's participants into the view model's list and count again, then updates the views. */
    fun refreshParticipants(sessionStartTime: Long) {
        // Pushes every participant to the view model and notifies the list; the start time is only
        // logged.
        Logger.d(TAG, "refreshParticipants: session start $sessionStartTime")
        AppServices.getInstance().getParticipants().forEach { mLiveSessionViewModel.updateParticipant(it) }
        updateParticipantViews()
    }

    /**
     * Keys for the intent extras. createIntent writes the literal strings, which match these
     * constants.
     */
    companion object IntentFactory {
        private const val TAG = "LiveSessionActivity"
        const val PARAM_WHO_CALLED_ME = "PARAM_WHO_CALLED_ME"
        private const val PARAM_TITLE = "PARAM_TITLE"

        private const val PARAM_LIST = "PARAM_LIST"
        private const val PARAM_CAMERA_TYPE = "PARAM_CAMERA_TYPE"
        private const val PARAM_TYPE = "PARAM_TYPE"
        private const val PARAM_MIC_TYPE = "PARAM_MIC_TYPE"
        private const val PARAM_VIDEO_TYPE = "PARAM_VIDEO_TYPE"
        private const val PARAM_SCREEN_TYPE = "PARAM_SCREEN_TYPE"
        private const val PARAM_IS_AGORA = "PARAM_IS_AGORA"
        private const val PARAM_PC_SESSION = "PARAM_PC_SESSION"
        private const val PARAM_IS_EXISTING_SESSION = "PARAM_IS_EXISTING_SESSION"
        private const val PARAM_IS_TRIAL_CLASS = "PARAM_IS_TRIAL_CLASS"
        private const val PARAM_ENTITY_ID = "PARAM_ENTITY_ID"
        private const val LIVE_SESSION_ID = "LIVE_SESSION_ID"
        /**
         * Hand-raise statuses that withdrawHandRaise can withdraw.
         */
        private const val HAND_RAISE_REQ = "HR_REQ"
        private const val HAND_RAISE_REQ_ACCEPT = "HR_ACC"

        /**
         * The role type for which join responses enable and show hand raise.
         */
        private const val KEY_ROLE_TYPE = "0"
        /**
         * Builds the launch intent with every extra that getIntentData and onCreate read, plus the
         * tutor and deeplink flags.
         */
        fun createIntent(context: Context, isTutor:Boolean, sessionID:String, isDeeplink: Boolean,  isExistingSession:String?= null, whoCalledMe:String, isTrialClass:Boolean?= false, isAgora:Int?, paramList: String?= null, screenType:String?= null, paramVideoType:Boolean ?= true, paramMicType:Boolean ?= true, paramCameraType:Int?= null, paramPCSession:Boolean?= false, paramSessionType:Int = AppConstants.EntityType.BATCH.value, shouldUseNewServices:Boolean): Intent {
            return Intent(context, LiveSessionActivity::class.java)
                .putExtra("PARAM_IS_TUTOR", isTutor)
                .putExtra("LIVE_SESSION_ID", sessionID)
                .putExtra("PARAM_IS_DEEPLINK", isDeeplink)
                .putExtra("PARAM_IS_EXISTING_SESSION", isExistingSession)
                .putExtra("PARAM_WHO_CALLED_ME", whoCalledMe)
                .putExtra("PARAM_IS_TRIAL_CLASS", isTrialClass)
                .putExtra("PARAM_IS_AGORA", isAgora)
                .putExtra("PARAM_LIST", paramList)
                .putExtra("PARAM_SCREEN_TYPE", screenType)
                .putExtra("PARAM_VIDEO_TYPE", paramVideoType)
                .putExtra("PARAM_MIC_TYPE", paramMicType)
                .putExtra("PARAM_CAMERA_TYPE", paramCameraType)
                .putExtra("PARAM_PC_SESSION", paramPCSession)
                .putExtra("PARAM_TYPE", paramSessionType)
                .putExtra("PARAM_NEW_SERVICES_ENABLED",shouldUseNewServices)

        }
    }

    // ---- helpers' members: SDK errors, camera, playback, polls and tabs ----

    /** Reports an error of the live SDK to the crash reporter, tagged with where in the room it came from. */
    fun handleHmsError(error: HMSException, errorCode: HmsErrorCode) {
        // Logs the error with its SDK code, then sends its description to Crashlytics and its
        // exception to the error logger.
        Logger.e(TAG, "${errorCode.name}: ${error.code} ${error.message}")
        FirebaseCrashlytics.getInstance().log("${errorCode.name}: ${error.code} ${error.description}")
        ErrorUtils.logException(error)
    }

    /** Shows or hides the go-live tag of the room's controls. */
    fun setGoLiveVisible(visible: Boolean) {
        // Shows or hides the go-live tag in the controls layout.
        binding?.layoutControls?.tvGoLiveTag?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun isChatOpen(): Boolean = getChatFragment().isVisible

    /** Selects a side-panel tab (0 chat, 1 polls, 2 course) and opens it. */
    fun setSelectedTab(tab: Int) {
        // Sets the tab and opens it as updateSelectedTab does.
        selectedTab = tab
        updateSelectedTab()
    }

    /** The poll's time ran out: its countdown stops and the poll counts as closed. */
    fun onPollTimeout() {
        // Stops the poll countdown here and in the view model.
        pollCountdownTimer?.cancel()
        mLiveSessionViewModel.cancelCountdown()
    }

    /** The stream plays: tutor video changes from now on restart the player. */
    fun notifyPlaybackStarted() {
        // Marks the player ready, so tutor video events restart it from now on.
        mLiveSessionViewModel.setPlayerReady(true)
    }

    // ---- helpers' members: leaving after errors, session start and seek UI ----

    /** Leaves the live service's room at once; the screen stays until the caller finishes it. */
    fun leaveSession() = disconnectHms(0L, true)

    /** Starts the controls' auto-hide countdown again after [delayMillis]. */
    fun resetControlsTimer(delayMillis: Long) = runDelayed({ startAutoHideTimer() }, delayMillis)

    /** The WebRTC view is released: the room's WebRTC flag goes back to off. */
    fun resetWebRtcViewState() = mLiveSessionViewModel.webRtcLiveData().postValue(false)

    /** The session's status as last read from the view model. */
    var sessionStatus = ""

    /** The session is set up and its player started: the loader goes. */
    fun onSessionInitialised() = hideLiveClassStudentLoader()

    /** Sets the title the end screen reads from the control bar. */
    fun setSessionTitle(title: String) {
        // The end screen reads this text when it opens.
        binding?.controlBar?.sessionTitle?.text = title
    }

    /** Whether the seek controls last found the player at the live edge. */
    var isAtLiveEdge = false

    // ---- helpers' members: loading, errors, permissions, leaderboard and the countdown's end ----

    val isDisconnected: Boolean get() = !isHmsConnected

    fun updateLoadingState(loading: Boolean) {
        // Only stores the flag.
        isLoading = loading
    }

    /** Takes the loading dialog down after delayMillis. */
    fun dismissLoader(delayMillis: Long) = runDelayed({ dismissStatusDialog() }, delayMillis)

    fun leaveHmsRoom() {
        // Leaves the SDK room at once, with no leave event.
        AppServices.getInstance().leaveRoom()
    }

    /** Whether the reason for a permission asked again is up in the room's snackbar. */
    fun isPermissionRequestShown(): Boolean =
        snackbar3?.isShown == true && lastMessage == getString(R.string.required_permission)

    /** Asks Android again for a permission, with its reason in the room's snackbar (tagged snackbarCode). */
    fun requestPermissionWithRationale(permission: String, requestCode: Int, snackbarCode: Int) {
        // Shows the reason in a long snackbar, then asks for the one permission with the given
        // request code.
        showSnackbar(getString(R.string.required_permission), Snackbar.LENGTH_LONG, snackbarCode)
        ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
    }

    val isChatVisible: Boolean get() = binding?.chatContainer?.isVisible == true

    /** The room service while the user is in a room; null once out of it. */
    val hmsRoomManager: AppServices? get() = AppServices.getInstance().takeIf { it.isInRoom() }
}
