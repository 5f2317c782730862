package co.valmera.app.ui.antmedia.ui.session.activities

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.media3.ui.AspectRatioFrameLayout
import b9.LiveSessionViewModel2
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.LeaderboardData
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.antmedia.SubmitPollData
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.data.model.hms.HMSMetaDataValues
import co.valmera.app.ui.antmedia.ui.session.rtc.models.MessageAction
import co.valmera.app.ui.antmedia.ui.session.rtc.models.MessageActionData
import co.valmera.app.ui.antmedia.ui.session.rtc.models.MessageActionModel
import co.valmera.app.ui.antmedia.ui.session.rtc.models.RTCConfig
import co.valmera.app.ui.antmedia.ui.session.rtc.models.toJson
import co.valmera.app.ui.base.BaseActivity
import analytics.Analytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import jc.ViewUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import co.valmera.app.databinding.ActivityLiveSessionBinding
import mj.ErrorUtils
import mj.Logger
import analytics.AnalyticsTracker
import v8.ActionMenuDialog
import y8.LiveExoPlayer
import y8.LivePlayerListener

class LiveSessionActivity : BaseActivity(), LivePlayerListener, View.OnClickListener,
    ActionMenuDialog.ActionListener {

    var binding: ActivityLiveSessionBinding? = null
    lateinit var mLiveSessionViewModel: LiveSessionViewModel2

    // Permissions requested before joining the session
    var messageList: MutableList<String> = mutableListOf()

    // State Flags
    var isTutor: Boolean = false
    var isHmsConnected: Boolean = false
    var isLoading: Boolean = false
    var isPollClosed: Boolean = false
    var isFullScreen: Boolean = false
    var hlsUrl: String? = null
    var exoPlayerUrl: String = ""

    fun setStatusTextVisible(visible: Boolean) {
        binding?.controlBar?.statusText?.let {
            if (visible) ViewUtils.show(it) else ViewUtils.hide(it)
        }
    }

    var createdPoll: CreatedPollData? = null
    var pendingOption: OptionData? = null

    lateinit var liveExoPlayer: LiveExoPlayer

    var pollIndex = 0
    var pollStartTime = 0L

    fun submitPollOption(pollData: CreatedPollData, option: OptionData) {
        if (isInternetConnected()) {
            val submitData = SubmitPollData(
                pollData.pollId,
                pollData.sessionId,
                dataManager().getUserId().toString(),
                option.index.orEmpty(),
                dataManager().getRoomId().orEmpty()
            )
            AnalyticsTracker.trackPoll(submitData, option)
            // Submissions are added to the view model's list only when the user is not a student.
            if (!mLiveSessionViewModel.isStudent()) {
                mLiveSessionViewModel.pollSubmissions().add(submitData)
            }
            isHmsConnected = true
        } else {
            // Offline, the chosen option is stored and the connected flag is cleared instead of
            // sending anything, so the answer can be submitted again later.
            pendingOption = option
            isHmsConnected = false
        }
    }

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

    fun checkInternetConnection() {
        Logger.d("LiveSessionActivity", "checkInternetConnection: ")
        // The error shows only when both checks report no connection. A null connection state
        // makes the second test false, so no error is shown.
        if (!mLiveSessionViewModel.isNetworkAvailable() && mLiveSessionViewModel.connectionState()
                ?.isConnectedTo(this@LiveSessionActivity) == false
        ) {
            showErrorMessage(getString(R.string.no_internet_error))
        }
    }

    fun initEventListeners() {
        Logger.d("LiveSessionActivity", "initEventListeners: ")
        observeChatCount()
        observeSessionEvents()
        observeParticipantCount()
        observeLiveEvents()
        observeTutorStatus()
        observeLiveDataEvents()
    }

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

    fun handleMetaDataChange(updatedHmsMetaData: HMSMetaDataValues?) {
        // The block-state flag is reset after one message, so each change is announced once.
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
            mLiveSessionViewModel.setBlockStateChanged(false)
        }
        // Action type 0 reports a pinned message. Type 1 reports a block only if the user is
        // currently blocked.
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
        lifecycleScope.launch(Dispatchers.Main) {
            metaDataChangeCoroutine(updatedHmsMetaData)
        }
    }

    fun checkPermission() {
        Logger.d("LiveSessionActivity", "checkPermission: ")
        // With an empty permission list, all() is true, so the session starts with no request.
        val allGranted = messageList.all(::isPermissionGranted)
        if (allGranted) {
            // The network observer is registered before the session is initialized.
            observeNetworkChange()
            initializeLiveSession()
        } else ActivityCompat.requestPermissions(this, messageList.toTypedArray(), 16)
    }

    @SuppressLint("ClickableViewAccessibility")
    fun initExoPlayer() {
        Logger.d("LiveSessionActivity", "initExoPlayer: ")
        // The player is marked not ready before a new LiveExoPlayer replaces the old one, so
        // nothing uses it before its listener is set at the end.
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
        liveExoPlayer.setMediaUrl(exoPlayerUrl)
        binding?.playerView?.player = liveExoPlayer.getExoPlayer()
        if (!isLoading) isLoading = true
        if (mLiveSessionViewModel.shouldDelayPlayback()) {
            setupTimeBar()
            // When playback is delayed, the player seeks to its own current position and resumes.
            // Otherwise it jumps to the stored poll index and start time.
            liveExoPlayer.seekToPosition(liveExoPlayer.currentPosition())
            resumePlayback()
            restorePlayerView()
        } else liveExoPlayer.seekToWindow(
            pollIndex, pollStartTime
        )
        // The listener is attached only after the media URL and seek are set.
        liveExoPlayer.setPlayerListener(this@LiveSessionActivity)
    }


    fun showLeaderboard(leaderboard: List<LeaderboardData>) {
        lifecycleScope.launch(Dispatchers.Main) {
            leaderboardCoroutine(leaderboard)
        }
    }

    fun showSideMenuFragment(fragment: Fragment) {
        Logger.d("LiveSessionActivity", "showSideMenuFragment: ")
        // This acts as a toggle. When the container is gone, the fragment is committed at once
        // with commitNow; otherwise the side menu is disposed. Orientation is applied again in
        // both cases.
        if (binding?.sideMenuContainer?.visibility == View.GONE) {
            Logger.d("LiveSessionActivity", "showSideMenuFragment: showing fragment")
            supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment)
                .commitNow()
            binding?.sideMenuContainer?.let {
                ViewUtils.hide(it)
            }
        } else {
            Logger.d("LiveSessionActivity", "showSideMenuFragment: disposing fragment")
            disposeSideMenuFragment()
        }
        applyOrientation(resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
    }

    fun checkSecurePackages() {
        Logger.d("LiveSessionActivity", "checkSecurePackages: ")
        val blockedPackagesListStr =
            getSharedPreferences("blocked_packages", MODE_PRIVATE).getString("packages", null)
        // The stored list is a JSON array of strings. If it fails to parse, the failure is only
        // logged, nothing is saved and the screen keeps going.
        if (ViewUtils.isNotEmpty(blockedPackagesListStr)) {
            try {
                val type = object : TypeToken<ArrayList<String>>() {
                }.type
                val blockedPackagesList: ArrayList<String> =
                    Gson().fromJson(blockedPackagesListStr, type)
                saveBlockedPackages(blockedPackagesList)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log(
                    e.message
                        ?: "Exception while parsing blocked packages in LiveSessionActivity : 3795"
                )
            }
        }
    }

    fun initHmsSdk(token: String) {
        Logger.d("LiveSessionActivity", "initHmsSdk: ")
        mLiveSessionViewModel.attachActivity(this)
        val hmsMetaData = if (isTutor) {
            val audioState =
                if (mLiveSessionViewModel.mediaState().mic) "TUTOR_MIC_UNMUTED" else "TUTOR_MIC_MUTED"
            val videoState =
                if (mLiveSessionViewModel.mediaState().cam) "TUTOR_VIDEO_ENABLED" else "TUTOR_VIDEO_DISABLED"
            val chatState =
                if (!AnalyticsTracker.isChatDisabled()) "CHAT_ENABLED" else "CHAT_DISABLED"

            AnalyticsTracker.trackMediaState(
                !mLiveSessionViewModel.mediaState().mic,
                !mLiveSessionViewModel.mediaState().cam,
                AnalyticsTracker.isChatDisabled(),
                dataManager().isLiveEnabled(),
                mLiveSessionViewModel.isHost()
            )

            HMSMetaData(
                role = chatState,
                tutorMicState = audioState,
                tutorCamState = videoState,
                isHost = mLiveSessionViewModel.isHost()
            ).apply {
                // The HLS start is launched from inside apply as a side effect; the HMSMetaData
                // itself is still returned as the branch value.
                if (ViewUtils.isNotEmpty(hlsUrl))
                    lifecycleScope.launch(Dispatchers.Main) {
                        hlsStartCoroutine()
                    }
            }
        } else {
            showHmsStatus(getString(R.string.your_live_session_is_starting_soon))
            // A non-tutor plays the HLS stream only while no HMS session is active; once one is
            // active the mic icon is hidden.
            if (ViewUtils.isNotEmpty(hlsUrl) && !mLiveSessionViewModel.isHmsSessionActive()) hlsUrl?.let {
                playHlsUrl(
                    it
                )
            }
            if (mLiveSessionViewModel.isHmsSessionActive()) binding?.controlBar?.micIcon?.let {
                ViewUtils.hide(it)
            }
            // This null is the value of the branch and marks the non-tutor case for the config
            // below.
            null
        }
        Logger.d("LiveSessionActivity", "joinHMSSession: token received")
        // The metadata is serialized with Gson only for a tutor; for other users hmsMetaData is
        // null and the config carries only the room and token.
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

    fun trackLiveClassEvent(event: String, sessionId: String, batchCode: String) {
        try {
            val attr: HashMap<String, Any?> = HashMap()
            attr["screen_name"] = "live_class_screen"
            attr["session_id"] = sessionId
            attr["batch_code"] = batchCode
            // A tutor id of -1 means there is none, and then the key is left out of the
            // attributes.
            if (mLiveSessionViewModel.currentUser()
                    .tutorId() != -1
            ) attr["tutor_id"] = mLiveSessionViewModel.currentUser().tutorId()
            Analytics.logEvent(event, attr, this)
        } catch (e: Exception) {
            ErrorUtils.logException(e)
        }
    }

    fun replaceSideMenuFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment)
            .commitAllowingStateLoss()
    }

    fun enableLocalMediaIfNeeded() {
        if (!mLiveSessionViewModel.mediaState().cam) {
            lifecycleScope.launch(Dispatchers.Main) {
                enableCameraCoroutine()
            }
        }
        if (!mLiveSessionViewModel.mediaState().mic) {
            // When the mic is off this always passes true, which turns it on.
            mLiveSessionViewModel.setMicEnabled(!mLiveSessionViewModel.mediaState().mic)
            lifecycleScope.launch(Dispatchers.Main) {
                MicDisabledToast()
            }
        }
        mLiveSessionViewModel.syncMediaState()
    }

    fun showPoll(baseModel: CreatedPollData?, isRetry: Boolean) {
        if (!isPollClosed) {
            // Showing a new poll clears the connected flag, so an answer submitted earlier does
            // not carry over to this poll.
            isHmsConnected = false
            // The poll is kept so a later submit can be matched to it.
            createdPoll = baseModel
            // Options without text are labelled by their position: A, B, C...
            var displayCharacter = 'A'
            baseModel?.optionList?.forEach {
                // Only options whose text is exactly empty are relabelled, but the letter still
                // advances for every option, so the label matches the option's position: a list of
                // three whose second is empty gets "B" there.
                if (it.text == "") it.text = displayCharacter.toString()
                displayCharacter++
            }
            if (!mLiveSessionViewModel.isStudent()) mLiveSessionViewModel.setPollOptions(mutableListOf())
            lifecycleScope.launch(Dispatchers.Main) {
                pollCoroutine(isRetry)
            }
        }
    }
}
