package co.valmera.app.ui.antmedia.ui.session.activities

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.os.Build
import android.util.Log
import android.view.View
import analytics.Analytics
import androidx.media3.ui.AspectRatioFrameLayout
import application.AppServices
import callbacks.ActionCallbacks
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.hms.PollResult
import co.valmera.app.ui.base.BaseActivity
import utils.AppConstants
import mj.Logger
import compat.AndroidVersionChecks
import co.valmera.app.databinding.ActivityLiveSessionBinding
import events.PollDataEvent
import fragments.SessionComponent
import hms.HmsErrorModel
import hms.RoomState
import listeners.LivePlayerListener
import viewmodels.LiveSessionViewModel
import jc.ViewUtils
import kotlin.math.roundToInt

class LiveSessionActivity : BaseActivity(), LivePlayerListener, View.OnClickListener,
    ActionCallbacks.ActionListener {
    fun observeTrackVariables() {
        mLiveSessionViewModel.roomStateLiveData()
            .observe(this) { state: RoomState? ->
                if (state?.isJoined() == true) {
                    resetMenuVisibility()
                    showCamControls()
                    showSlotPlaceholder()

                    if (mLiveSessionViewModel.shouldHideVideo()) {
                        // Video is hidden, so the layout switches to its single-pane form and both
                        // video views are removed from layout.
                        updateVideoLayout(1)
                        binding?.placeholderView?.visibility = View.GONE
                        binding?.videoContainer?.visibility = View.GONE
                    }

                    // The joined flag is only raised when no poll has started yet.
                    if (!mLiveSessionViewModel.hasPollStarted()) {
                        joinedFlag()
                        mLiveSessionViewModel.joinedFlag = true
                    }

                    // Work queued before the room was joined runs once here and is cleared, so a
                    // later joined state does not run it again.
                    mLiveSessionViewModel.pendingAction?.invoke()
                    mLiveSessionViewModel.pendingAction = null
                }
            }

        mLiveSessionViewModel.screenTrackLiveData().observe(this) { track ->

            val reg = mLiveSessionViewModel.regularTrack()
            val scr = mLiveSessionViewModel.screenTrack()
            Logger.d("HMSLiveClassActivity","observeTrackVariables screenTrackUpdated $reg and $scr and $track")
            if (track != null) {
                Log.i("##", "observeTrackVariables: SCREEN ADDED")
                if(mLiveSessionViewModel.isVideoEnabled()) {
                    Log.i("##", "observeTrackVariables: SCREEN ADDED; adding sink")
                    binding?.videoRenderer?.run {
                        // The regular track's sink is detached before the screen track is
                        // attached, so the single renderer shows only the screen share.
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
                        // On screen removal the renderer falls back to the regular track; the
                        // screen track is read before being cleared below, which is why the clear
                        // comes last.
                        mLiveSessionViewModel.screenTrack()?.removeSink(this)
                        mLiveSessionViewModel.regularTrack()?.addSink(this)
                        ViewUtils.prepareRenderer(this)
                    }
                }

                mLiveSessionViewModel.setScreenTrack(null)
            }
        }

        mLiveSessionViewModel.tutorTrackLiveData().observe(this) { track ->

            val reg = mLiveSessionViewModel.regularTrack()
            val scr = mLiveSessionViewModel.screenTrack()
            Logger.d("HMSLiveClassActivity","observeTrackVariables tutorTrackUpdated $reg and $scr and $track")

            if (track != null) {
                Log.i("##", "observeTrackVariables: Tutor Track Received - ${track}")
                    if (mLiveSessionViewModel.isVideoEnabled()) {
                        // While a screen share is showing, the tutor track is stored but not
                        // drawn, so the share keeps the renderer.
                        if (mLiveSessionViewModel.screenTrack() == null) {
                            showVideoContainer()
                            Log.i("##", "observeTrackVariables: Adding Tutor Video Track Sink")
                            binding?.videoRenderer?.run {
                                // Any regular track sink is removed first so two tracks never feed
                                // the renderer at once.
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
            if (it) {
                binding?.videoRenderer?.run {
                    ViewUtils.prepareRenderer(this)
                    // Screen share takes priority over the regular track when both exist.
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
    private var isTutor: Boolean = false
    lateinit var userName: String
    private var binding: ActivityLiveSessionBinding? = null
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    var isPollClosed= false
    private var mWidth = -1
    var messageList: MutableList<String> = ArrayList()
    var participantRole = 1



    fun setupDependencies() {
        Logger.d("LiveSessionActivity", "setupDependencies: ")
        getActivityComponent().inject(this)

        isTutor = sessionHelper.getUserType() == AppConstants.UserType2.TUTOR.value

        // Role 0 marks a tutor, 1 anyone else.
        participantRole = if (isTutor) 0 else 1
        // Permission order differs by API level only in where storage sits; camera is requested
        // only for tutors.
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


        // With scoped storage the write permission is swapped for read access.
        if (AndroidVersionChecks.shouldUseScopedStorage()) {
            messageList.remove(WRITE_EXTERNAL_STORAGE)
            messageList.add(READ_EXTERNAL_STORAGE)
        }
        // Runs after the swap above, so on older versions read access is dropped again and only
        // the original list remains.
        if (AndroidVersionChecks.isBelowScopedStorage()) {
            messageList.remove(READ_EXTERNAL_STORAGE)
        }


        // API 31 and above need runtime Bluetooth connect permission.
        if (Build.VERSION.SDK_INT >= 31) {
            messageList.add(BLUETOOTH_CONNECT)
        }
    }


    /**
     * The session component is created on first request and reused afterwards.
     */
    private val lazyAnalytics = lazy { SessionComponent() }
    fun getSessionComponent(): SessionComponent {
        return lazyAnalytics.value
    }


    fun onAspectRatioChangeCalled() {
        Logger.d("LiveSessionActivity","onAspectRatioChangeCalled: ")
        // Without video the player view toggles between fixed-width and fit; any other current
        // mode switches to fixed-width.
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
      if (pollInfo != null) {
          val nowMillis = System.currentTimeMillis()
          val refTime= pollInfo.createdAt
          val pollDuration = pollInfo.duration ?: 0

          // Minutes-old poll example: createdAt 25,000 ms before now gives 25 s elapsed; with
          // duration 60 the remaining time is 35. Dividing by 1000.0 before rounding keeps
          // sub-second parts, so 25,600 ms counts as 26 s.
          val elapsedSeconds = ((nowMillis - refTime) / 1000.0).roundToInt()
          // Clamped at zero so a poll that expired while away never carries a negative duration;
          // the event then reports it as not running.
          val remainingTime = maxOf(0, pollDuration - elapsedSeconds)
          // Overwrites the poll's own duration, so listeners receive the remaining time instead of
          // the original length.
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

          // Results are shown only for polls not already marked closed here; an absent options
          // list shows nothing.
          if(resultData!=null && !isPollClosed)
          {
              resultData.options?.let { showPollOptions(it) }
          }
      }
}

    fun onChatEnabled() {
        val paramsBundle = HashMap<String, Any?>()

         // Tracks live-class chat open/enabled events.
        paramsBundle["status"] = true
        Analytics.sendEvent(
            "live_class_chat", paramsBundle, this
        )
        showSideMenuFragment(getChatFragment())
        AppServices.getInstance().onChatOpened()
    }

    fun isRetryable(error: HmsErrorModel): Boolean {
      // Only these error codes count as retryable; any other code, including unknown ones, is not.
      return listOf(4001, 4003, 4005, 6000, 6002, 6004).contains(error.code)
    }

}
