package co.valmera.app.ui.antmedia.ui.session.activities

import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.VideoSize
import b9.LiveSessionViewModel
import c9.DeviceUtils
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import jc.ViewUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import co.valmera.app.databinding.ActivityLiveSessionBinding
import mj.Logger
import analytics.AnalyticsTracker
import v8.LiveOptionsAdapter
import w3.b_2
import x8.BitratePopupMenu
import y8.LiveExoPlayer
import y8.LivePlayerListener
import z00.c1_2
import java.util.HashMap

class LiveSessionActivity : BaseActivity(), LivePlayerListener, View.OnClickListener,
    LiveOptionsAdapter.Listener {

    private var isMicOn: Boolean = false
    private var isCamOn: Boolean = false
    private lateinit var liveExoPlayer: LiveExoPlayer
    private var isRemoteMuted: Boolean = false
    private var isTutor: Boolean = false
    private var binding: ActivityLiveSessionBinding? = null
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var isChangingConfig: Boolean = false
    private var isFullScreen: Boolean = false
    private lateinit var bitratePopupMenu: BitratePopupMenu
    private var isFirstLoad = true

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.d("LiveSessionActivity", "onCreate: ")
        gw.a_2.a()
        gw.a_2.f(iw.LogTree())
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        // FLAG_SECURE blocks screenshots and screen recording of this window. It is set before
        // super.onCreate so it applies before any content is drawn.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The window feature request has to come before content is set, so it stays ahead of
        // super.onCreate and setContentView.
        super.onCreate(savedInstanceState)
        configureWindow()
        binding = DataBindingUtil.setContentView(this, R.layout.activity_live_session)
        mLiveSessionViewModel = ViewModelProvider(this, vmFactory).get(LiveSessionViewModel::class.java)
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
            // When the stored poll results belong to this room (compared ignoring case), the entry
            // is treated as a rejoin. With no stored results the comparison is null, so
            // rejoinSession is false.
            rejoinSession = getDataManager().getStudentPollResults()?.sessionId.equals(roomId, ignoreCase = true)
            Logger.d("LiveSessionActivity", "isRejoinSession 1: $rejoinSession")
        }
    }

    override fun onDestroy() {
        DeviceUtils.unregister()
        unregisterReceivers()
        // Cleanup is skipped on configuration changes and fullscreen switches, and also while the
        // session is still active, so a live session is not torn down by a transient destroy.
        if (!isChangingConfig && !isFullScreen) {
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
        // 16 is the request code this activity uses for its own permission request. Results for
        // other codes are left to the base class.
        if (requestCode == 16) {
            // Stays false when no permission was asked or when the loop stops early
            var allGranted = false
            // Each permission is checked in turn, and the loop stops at the first one that is
            // missing, so later ones are never looked at.
            for (permission in permissions) {
                // A true result here means the user can still be asked again, so the reason for
                // the permission is shown instead of the denial message.
                if (b_2.x(this, permission)) {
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
            // Network observation and the preview restart happen only when every requested
            // permission passed both checks.
            if (allGranted) {
                observeNetworkChange()
                restartPreview()
            }
        }
    }

    override fun onResume() {
        Logger.d("LiveSessionActivity", "onResume: ")
        // Each resume starts a new collector in a fresh CoroutineScope that is not tied to the
        // lifecycle, so earlier collectors stay active as well.
        f60.c_2().b().onEach { isAvailable ->
            mLiveSessionViewModel.isInternetObserved = true
            // Updates are dropped while internet checks are paused or a reconnect is in progress,
            // so a reconnect attempt does not see availability flip under it.
            if (mLiveSessionViewModel.sessionStatus?.isInternetPaused == false) {
                if (!mLiveSessionViewModel.isReconnecting) {
                    mLiveSessionViewModel.isInternetStatusReceived = true
                    mLiveSessionViewModel.sessionStatus?.internetAvailable?.postValue(isAvailable)
                }
            }
        }.launchIn(CoroutineScope(c1_2.a()))

        f60.c_2().d(applicationContext).onEach { status ->
            if (mLiveSessionViewModel.sessionStatus?.isNetworkPaused == false) {
                if (!mLiveSessionViewModel.isReconnecting) {
                    mLiveSessionViewModel.sessionStatus?.networkAvailable?.postValue(status.a())
                }
            }
        }.launchIn(CoroutineScope(c1_2.a()))

        // The first resume after creation returns before the paused-state restore and the second
        // setObservers call, because onCreate has already set up observers and loaded the session.
        // The two flow collectors above are still started on this first pass.
        if (isFirstLoad) {
            isFirstLoad = false
            super.onResume()
            return
        }
        if (mLiveSessionViewModel.isPaused) {
            if (isTutor) {
                binding?.layoutPreview?.root?.visibility = View.VISIBLE
                binding?.layoutPreview?.root?.invalidate()
                Logger.d("LiveSessionActivity", "OnResume Cam: " + isCamOn)
                Logger.d("LiveSessionActivity", "OnResume Mic: " + isMicOn)
                // Cam and mic are turned back on only if they were on when onStop saved their
                // state, so a tutor who had them off stays off.
                if (isCamOn) {
                    setTutorVideo(true)
                }
                if (isMicOn) {
                    setMuteStatus(true)
                }

            } else {

                if (!mLiveSessionViewModel.isVideoShown) {
                    // A zero delay still posts playback to run after the rest of onResume
                    // finishes, not inline.
                    runWithDelay({
                        startPlayback()
                    }, 0L)
                }
            }
        }

        setObservers()
        isRemoteMuted = false
        super.onResume()
    }

    override fun onStart() {
        Logger.d("LiveSessionActivity", "onStart")

        super.onStart()
        when {
            isAdbEnabled() -> showDevSettingsDialog()
            isTutor -> checkPermission()
            else -> checkSecurePackages()
        }
    }

    override fun onStop() {
        Logger.d("LiveSessionActivity", "onStop")
        // A configuration change recreates the activity, so media state is saved and cam/mic
        // tracking is reset only on a real stop.
        if (!isChangingConfig) {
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

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        Logger.d(
            "LiveSessionActivity",
            "onVideoSizeChanged: width :" + videoSize.width + " height :" + videoSize.height
        )

        val map = HashMap<String, String>()
        map["Video resolution"] = " width :" + videoSize.width + " height :" + videoSize.height
        val showSelectQualityButton = binding?.layoutPreview?.showSelectQualityButton
        // The quality menu is built only once per visible state. While the select-quality button
        // is showing, later size changes do not rebuild it.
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

            // The quality button stays hidden when no qualities are available, so the user is
            // never offered an empty menu.
            if (mLiveSessionViewModel.videoQualities.size > 0) {
                binding?.layoutPreview?.showSelectQualityButton?.let { ViewUtils.show(it) }
            }
        }
    }

}
