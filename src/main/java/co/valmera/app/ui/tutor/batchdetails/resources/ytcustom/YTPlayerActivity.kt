/*
 * Plays one YouTube video full-screen under a custom control layer, counts the seconds it actually
 * plays, and can show a share card once enough has been watched. onCreate reads the intent extras
 * and builds the player view and an AbstractPlayerControls object; when the player reports ready,
 * that object wires up CustomPlayerControls and loads the video. The player is initialized only
 * while isAdbEnabled() is false. Each onResume re-checks for extra displays and ADB, releasing the
 * player and showing a blocking dialog when needed, and pendingPlayerRestore records that it must
 * be re-initialized later. A one-second Rx timer counts playing time, onDestroy posts it through
 * the view model, and blocked package names stored in shared preferences are checked on every
 * resume.
 */
package co.valmera.app.ui.tutor.batchdetails.resources.ytcustom

import android.Manifest
import android.annotation.TargetApi
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import analytics.Analytics
import co.valmera.app.data.model.leaderboard.WhatsAppSharingContent
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import com.bumptech.glide.Glide
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import co.valmera.app.databinding.ActivityPlayerBinding
import extensions.asBoolean
import extensions.isValid
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import common.PermissionHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import mj.CollectionUtils
import utils.HarmfulAppsDetector
import utils.PermissionUseCase
import utils.ShareUtils
import videoplayer.YTPlayerViewModel
import listeners.AbstractPlayerControls
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.loadOrCueVideo
import java.util.HashMap
import java.util.concurrent.TimeUnit
import co.valmera.app.R

class YTPlayerActivity : BaseActivity() {
    private lateinit var viewModel: YTPlayerViewModel
    /**
     * Stays null until onReady delivers the player, so every call on it is null-safe and does
     * nothing before then.
     */
    private var youTubePlayer: YouTubePlayer? = null
    /**
     * Empty when the extra is missing; onReady then skips loading a video.
     */
    private var videoId: String = ""
    private var videoResourceId: Int = 0
    private var sourceId: String = ""
    private var source: String = ""
    /**
     * Set only by the ADB branch of onResume, so the next clean resume re-initializes the player
     * that branch released.
     */
    private var pendingPlayerRestore: Boolean = false
    private var abstractPlayerControls: AbstractPlayerControls? = null
    private var playerControls: CustomPlayerControls? = null
    private var customView: View? = null
    /**
     * Kept current by onPlayingChanged; the watch timer counts only while it is true, and the
     * share actions resume playback only when it is false.
     */
    private var isPlaying: Boolean = false
    /**
     * Ensures the timer reveals the share bar at most once per activity instance.
     */
    private var durationLimitShown: Boolean = false
    private var watchedSeconds: Long = 0L
    private var isHtmlVideo:Boolean = false
    private var speedControlEnabled:Boolean = false
    private var shareData: AppSharingData? = null
    private var timerDisposable: Disposable? = null
    /**
     * Cancelled in onDestroy, so harmful-app results that arrive after that see an inactive scope
     * and are ignored.
     */
    private val coroutineScope = MainScope()
    private lateinit var binding: ActivityPlayerBinding

    companion object {
        /**
         * The extra keys here must match the ones initData reads back.
         */
        fun createIntent(
            context: Context, isHtml :Boolean, isSpeed :Boolean, videoId: String?, sourceId: String?, source: String?, videoResourceId: Int?, shareAbilityData: AppSharingData?
        ): Intent {
            val intent = Intent(context, YTPlayerActivity::class.java)
            intent.putExtra("PARAM_VIDEO_ID", videoId)
            intent.putExtra("PARAM_VIDEO_RESOURCE_ID", videoResourceId)
            intent.putExtra("PARAM_SOURCE_ID", sourceId)
            intent.putExtra("PARAM_SOURCE", source)
            intent.putExtra("PARAM_HTML", isHtml)
            intent.putExtra("PARAM_SPEED", isSpeed)
            intent.putExtra("PARAM_SHAREABILITY_DATA", shareAbilityData)

            return intent
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Landscape turns fullscreen on and any other orientation turns it off, so rotating to
        // landscape enters fullscreen and rotating back exits it.
        playerControls?.setFullscreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)

        if (playerControls?.getFullscreen() == true) {
            binding.youTubePlayerView.enterFullScreen()
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            binding.youTubePlayerView.exitFullScreen()
        } else if (playerControls != null) {
            binding.youTubePlayerView.exitFullScreen()
        }


        // Check if auto-rotate is enabled
        val autoRotate = Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1

        // -1 is SCREEN_ORIENTATION_UNSPECIFIED, so any orientation locked earlier is dropped
        // whenever the user has auto-rotate on.
        if (autoRotate) {
            // Let the system pick the orientation
            requestedOrientation = -1
        }

        // Adjust layout width based on current orientation
        adjustLayoutWidth(newConfig.orientation)

        super.onConfigurationChanged(newConfig)
    }

    /**
     * Called both on rotation and at start-up, so the share bar has the right width before the
     * first rotation.
     */
    fun adjustLayoutWidth(orientation: Int) {
        val layoutParams = binding.whatsAppShareBar.root.layoutParams
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // LayoutParams width is in raw pixels, so this fixed value is not converted from dp.
            layoutParams.width = 1000 // Set width for landscape
        } else {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT // Set width for portrait
        }
        // Assigning the params back is what makes the view lay out again with the new width.
        binding.whatsAppShareBar.root.layoutParams = layoutParams
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must exist before setContentView, and every later step reaches views through
        // it.
        binding = ActivityPlayerBinding.inflate(layoutInflater)
        // FLAG_SECURE keeps the window out of screenshots and screen recordings while the video
        // plays.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(binding.root)
        setupViewModel()
        // Must run before the player options are chosen, because isHtmlVideo is read from the
        // intent here.
        initData()
        enterImmersiveMode()

        if(isHtmlVideo){
            binding.youTubePlayerView.setPlayerOptions(viewModel.getPlayerOptions())
        }else {
            binding.youTubePlayerView.setPlayerOptions(null)
        }
        // Lets the player view follow the activity's lifecycle and pause or release itself with
        // it.
        lifecycle.addObserver(binding.youTubePlayerView)

       // Custom player UI
        customView = binding.youTubePlayerView.inflateCustomPlayerUi(R.layout.layout_custom_ytplayer)
        if (customView == null) {
            showToastRes(R.string.something_went_wrong)
            onBackPressed()
        }

        // Implements both interfaces because it is passed as the playback listener into
        // CustomPlayerControls, which reports play/pause back through onPlayingChanged.
        abstractPlayerControls = object : AbstractPlayerControls(), CustomPlayerControls.PlaybackStateListener {

            override fun onReady(youTubePlayer: YouTubePlayer) {
                this@YTPlayerActivity.youTubePlayer = youTubePlayer
                // Built only when the custom layout inflated, then registered for both player and
                // fullscreen events.
                playerControls =
                    customView?.let { CustomPlayerControls(this@YTPlayerActivity, it, youTubePlayer, binding.youTubePlayerView,this,speedControlEnabled) }
                playerControls?.let {
                    youTubePlayer.addListener(it)
                    binding.youTubePlayerView.addFullScreenListener(it)
                }
                if (videoId.isValid()) {
                    // Starts from 0 seconds; the library helper plays right away only if the
                    // lifecycle is resumed and otherwise only cues the video.
                    youTubePlayer.loadOrCueVideo(lifecycle, videoId, 0f)
                }
            }

            override fun onPlayingChanged(playing: Boolean) {
                isPlaying = playing
            }
        }
        // With ADB on, only the dialog is shown here; the player is initialized later through
        // pendingPlayerRestore once a resume finds ADB off.
        if (isAdbEnabled()) showDevSettingsDialog() else {
        attachPlayerControls()
        startWatchTimer()
            // The share bar is themed and sized only when sharing data was passed in.
            shareData?.let {
                setupShareButton()
                adjustLayoutWidth(resources.configuration.orientation)
           }
        }
    }

    override fun onResume() {
        super.onResume()
        val mDisplayManager = getSystemService(DISPLAY_SERVICE) as DisplayManager
        // More than one display means a second screen or cast target is attached; the view model
        // decides whether that blocks playback.
        if(mDisplayManager.displays.size > 1){
            if(viewModel.shouldBlockExternalDisplay()) {
                youTubePlayer?.pause()
                binding.youTubePlayerView.release()
                showCastDialog()
            }
        } else if (isAdbEnabled()) {
            pendingPlayerRestore = true
            youTubePlayer?.pause()
            binding.youTubePlayerView.release()
            showDevSettingsDialog()
        } else {
            // Both dialogs are dismissed once neither blocking condition holds.
            dismissCastDialog()
            dismissDevSettingsDialog()
            if (pendingPlayerRestore) {
                pendingPlayerRestore = false
                attachPlayerControls()
            }
            youTubePlayer?.play()
        }
        // These run on every resume, whichever branch was taken.
        viewModel.onScreenResumed()
        loadBlockedPackages()
    }

    /**
     * Initializing the view starts the chain that ends in onReady; without this call no player or
     * controls ever appear.
     */
    fun attachPlayerControls() {
        abstractPlayerControls?.let { binding.youTubePlayerView.initialize(it) }
    }

    override fun onBackPressed() {
        // The first back press only leaves fullscreen; a second one closes the screen.
        if (binding.youTubePlayerView.isFullScreen()) {
            binding.youTubePlayerView.exitFullScreen()
        } else {
            super.onBackPressed()
        }
    }


    fun setupViewModel() {
        // Injection must come first, because vmFactory is supplied by it.
        appComponent.inject(this)
        viewModel = ViewModelProvider(this, vmFactory).get(YTPlayerViewModel::class.java)
    }

    fun setupShareButton() {
        applyShareTheme()

        // Closing the bar resumes playback if it was paused.
        binding.whatsAppShareBar.ivClose.setOnClickListener {
            binding.whatsAppShareBar.root.visibility = View.GONE
            if (!isPlaying) {youTubePlayer?.play()}
        }
        // The organization setting picks either a generic share sheet or the messaging-app share,
        // and the button styling follows the same choice.
        if(viewModel.getOrganizationDetails()?.isGenericShare.asBoolean()){
            binding.whatsAppShareBar.llShare.background = ContextCompat.getDrawable(this,R.drawable.bg_btn_primary)
            binding.whatsAppShareBar.ivShare.setImageResource(R.drawable.ic_share_white)
        } else {
            binding.whatsAppShareBar.llShare.background = ContextCompat.getDrawable(this,R.drawable.bg_btn_share_whatsapp)
            binding.whatsAppShareBar.ivShare.setImageResource(R.drawable.ic_whatsapp_bold)
        }

        binding.whatsAppShareBar.llShare.setOnClickListener {
            // From Android 10 up no storage permission is requested and the share goes ahead
            // directly.
            if (isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                shareVideo()
            } else {
                val permissionList = PermissionHelper.getPermissionEnumsList(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                requestPermissions(
                    PermissionUseCase.Generic(
                        1025,
                        permissionList.toMutableList()
                    )
                )
            }
        }
    }

    /**
     * Only the Storage use case triggers sharing here; the base handling runs for every case.
     */
    override fun openAppSettingsIfDenied(permissionUseCase: PermissionUseCase) {
        when (permissionUseCase) {
            is PermissionUseCase.Storage -> {
                if (permissionUseCase.isAllGranted) {
                    shareVideo()
                } else {
                    showToast(getString(R.string.storage_permission_required))
                }
            }
            else -> {}
        }
        super.openAppSettingsIfDenied(permissionUseCase)
    }

    fun shareVideo() {
        trackVideoEvent("shareability_share_on_video_click")
        // Passing 0 for both sizes skips re-measuring, so the card is captured at its current
        // on-screen size.
        val bitmap = captureView(binding.whatsAppShareBar.cvContent, 0, 0)
        if(viewModel.getOrganizationDetails()?.isGenericShare.asBoolean()){
            ShareUtils.shareBitmap(bitmap, this,shareData?.shareText)
        } else {
            ShareUtils.shareOnWhatsApp(this, WhatsAppSharingContent(bitmap,shareData?.shareText))
        }
        // After sharing, the bar is hidden and playback resumes if it was paused.
        binding.whatsAppShareBar.root.visibility = View.GONE
        if (!isPlaying) {
            youTubePlayer?.play()
        }
    }

    fun enterImmersiveMode() {
        applyImmersiveFlags()

    }

    /**
     * Sticky immersive flags hide both system bars; a swipe shows them only briefly.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    fun applyImmersiveFlags() {
        window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LOW_PROFILE or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
       }

    /**
     * Reapplied each time the window regains focus, for example after a dialog closes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            enterImmersiveMode()
        }
    }

    override fun showDevSettingsDialog() {
        // Built once and cached, non-cancelable, so the only way out is the settings button, which
        // also closes the player.
        if (devSettingsDialog == null) {
            devSettingsDialog = androidx.appcompat.app.AlertDialog.Builder(this)
                .setCancelable(false).setTitle(R.string.alert)
                .setMessage(R.string.label_content_dialog)
                .setPositiveButton(
                    getString(R.string.go_to_setting)
                ) { _, _ ->
                    startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
                    finish()
                }
                .create()

        }
        // Showing only when not already visible keeps repeated resumes from stacking the same
        // dialog.
        if (devSettingsDialog?.isShowing == false) {
            devSettingsDialog!!.show()
        }
    }

    fun startWatchTimer() {

        // timer(1 s) plus repeat() emits about once per second; results are handled on the main
        // thread, where isPlaying and the views are touched.
        timerDisposable = Observable.timer(1, TimeUnit.SECONDS)
            .repeat()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Paused or buffering time is not counted.
                if (isPlaying) {
                    watchedSeconds++
                    Log.i("Duration Watched", watchedSeconds.toString())
                    // Strictly greater than 180, so the bar appears on the 181st counted second,
                    // and only when share data exists.
                    if (watchedSeconds > 180L && !durationLimitShown  && shareData != null) {
                        durationLimitShown = true
                        binding.whatsAppShareBar.root.visibility = View.VISIBLE
                    }
                }
            }
    }

    fun initData() {
        // Missing extras fall back to an empty string, 0 or false; shareData may stay null, which
        // disables the share bar.
        videoId = intent?.getStringExtra("PARAM_VIDEO_ID").orEmpty()
        videoResourceId = intent?.getIntExtra("PARAM_VIDEO_RESOURCE_ID", 0) ?: 0
        source = intent?.getStringExtra("PARAM_SOURCE").orEmpty()
        sourceId = intent?.getStringExtra("PARAM_SOURCE_ID").orEmpty()
        isHtmlVideo = intent?.getBooleanExtra("PARAM_HTML", false) ?: false
        speedControlEnabled = intent?.getBooleanExtra("PARAM_SPEED", false) ?: false
        shareData = intent.getParcelableExtra("PARAM_SHAREABILITY_DATA")

    }

    override fun onDestroy() {
        super.onDestroy()
        // The total is posted before the timer is disposed, so no tick lands after it is read.
        saveWatchedDuration()
        timerDisposable?.dispose()
        coroutineScope.cancel()

    }

    fun saveWatchedDuration() {
        viewModel.postWatchedDuration(watchedSeconds, videoId,source,sourceId)
        // Reset after posting, so a second call would post 0.
        watchedSeconds = 0L
    }

    fun applyShareTheme() {
        val theme = shareData?.templateData
        // Nothing is themed unless template data exists; each field is applied only when it is
        // non-null.
        theme?.let { data ->
            shareData?.textColor?.let {
                // Color strings must be in a format Color.parseColor accepts, such as #RRGGBB; it
                // throws IllegalArgumentException otherwise.
                binding.whatsAppShareBar.tvTitle.setTextColor(Color.parseColor(shareData?.textColor))
                binding.whatsAppShareBar.tvMessage.setTextColor(Color.parseColor(shareData?.textColor))
            }
            // Glide loads the images asynchronously into the card views.
            data.backgroundImage?.let { Glide.with(this).load(it).into(binding.whatsAppShareBar.ivBackground) }
            data.logo?.let { Glide.with(this).load(it).into(binding.whatsAppShareBar.ivLogo) }
            data.bannerImage?.let { Glide.with(this).load(it).into(binding.whatsAppShareBar.ivBanner) }
            data.headingColor?.let {
                binding.whatsAppShareBar.tvHeading.setTextColor(Color.parseColor(it))
                binding.whatsAppShareBar.tvSubheading.setTextColor(Color.parseColor(it))
            }
            data.heading?.let { binding.whatsAppShareBar.tvHeading.text = it }
            data.subheading?.let { binding.whatsAppShareBar.tvSubheading.text = it }
            data.title?.let { binding.whatsAppShareBar.tvTitle.text = it }
            data.message?.let { binding.whatsAppShareBar.tvMessage.text = it }
        }
    }
    /**
     * Analytics failures are caught and logged so they never break the share flow.
     */
    fun trackVideoEvent(eventName: String) {
        try {
            // videoResourceId is 0 when the extra was missing.
            val data = HashMap<String, Any>().apply {
                put("screen_name", "video_player_screen")
                put("video_id", videoResourceId)
            }
            Analytics.sendEvent(eventName, data, this)
        } catch (e: Exception) {
            CollectionUtils.logException(e)
        }
    }

    fun captureView(view: View, width: Int, height: Int): Bitmap {
        // The sizes are in dp and are used only when both are positive; otherwise the view's
        // current measurement is kept.
        if (width > 0 && height > 0) {
            val widthSpec =
                View.MeasureSpec.makeMeasureSpec(
                    ShareUtils.dpToPx(width),
                    View.MeasureSpec.EXACTLY
                )
            val heightSpec =
                View.MeasureSpec.makeMeasureSpec(
                    ShareUtils.dpToPx(height),
                    View.MeasureSpec.EXACTLY
                )
            view.measure(widthSpec, heightSpec)
        }
        // Laying out at the origin places the view in the bitmap's coordinate space.
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        // A zero measured side falls back to 420 px: a 600×300 view gives a 600×300 bitmap, while
        // a never-measured view gives 420×420.
        val bitmap = Bitmap.createBitmap(
            if (view.measuredWidth > 0) view.measuredWidth else 420,
            if (view.measuredHeight > 0) view.measuredHeight else 420,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        view.background?.draw(canvas)
        view.draw(canvas)
        return bitmap
    }

    fun loadBlockedPackages() {
        // The stored value is expected to be a JSON array of package-name strings under the key
        // "packages".
        val sharedPref = getSharedPreferences("blocked_packages",
            Context.MODE_PRIVATE)
        val blockedPackagesListStr = sharedPref.getString("packages", null)

        // Nothing is checked when no list has been stored.
        if (blockedPackagesListStr.isValid()) {
            try {
                val type = object : TypeToken<ArrayList<String>>() {}.type
                val blockedPackages: ArrayList<String> = Gson().fromJson(blockedPackagesListStr, type)
                onBlockedPackagesFetched(blockedPackages)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log(e.message ?: "Exception while parsing blocked packages in ExoPlayerActivity:184")
            }
        }
    }

    override fun onBlockedPackagesFetched(blockedPackages: ArrayList<String>) {
        super.onBlockedPackagesFetched(blockedPackages)
        // Runs on the main-thread scope, so the callback can show a dialog and pause the player
        // directly.
        coroutineScope.launch {
            HarmfulAppsDetector(this@YTPlayerActivity).detect(blockedPackages,
                    object : HarmfulAppsDetector.Callback {
                        override fun onDetected(harmfulPackageNames: List<String>) {
                            // The isActive check drops results that arrive after onDestroy
                            // cancelled the scope; an empty result does nothing.
                            if (this@launch.isActive && harmfulPackageNames.isNotEmpty()) {
                                // Logs the matched package names as a comma-separated string.
                                FirebaseAnalytics.getInstance(this@YTPlayerActivity).logEvent("recording", Bundle().apply {
                                    putString("app_name", harmfulPackageNames.joinToString())
                                })
                                youTubePlayer?.pause()
                                // Lists one package per line; the dialog can't be cancelled, and
                                // its only button closes the player.
                                AlertDialog.Builder(this@YTPlayerActivity)
                                        .setTitle(R.string.warning)
                                        .setMessage(
                                                "${getString(R.string.please_uninstall_following_apps)}${
                                                    harmfulPackageNames.joinToString("\n")
                                                }"
                                        )
                                        .setCancelable(false)
                                        .setPositiveButton(getString(R.string.okay)) { dialog, _ ->
                                            dialog?.dismiss()
                                            finish()
                                        }
                                        .show()
                            }
                        }
                    })
        }
    }
}
