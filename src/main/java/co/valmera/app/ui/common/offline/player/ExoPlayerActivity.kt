/*
 * Plays one content item full screen with a media3 ExoPlayer. It prefers a downloaded copy on
 * disk, and decrypts that copy first when the item is marked encrypted. onCreate reads the item,
 * title and watermark from the intent, builds the player and asks PlayerViewModel to load the
 * source. The view model's mediaItem LiveData then feeds the player, which starts as soon as it is
 * prepared. Player errors, the back button and the harmful-app check each open a dialog whose
 * listener class above calls back into the activity's public members, and onDestroy cancels the
 * coroutine scope before releasing the player.
 */
package co.valmera.app.ui.common.offline.player

import android.net.Uri
import crypto.FileDecryptor
import java.io.File
import android.app.AlertDialog
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import co.valmera.app.databinding.ActivityExoPlayerBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.offline.manager.TrackSelectionDialog
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import models.ContentItem
import utils.ImageLoader
import utils.NetworkUtils
import android.content.DialogInterface
import android.os.Bundle
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import androidx.lifecycle.Observer
import co.valmera.app.R
import com.google.gson.reflect.TypeToken
import com.google.firebase.analytics.FirebaseAnalytics
import kotlin.jvm.internal.FunctionAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import dialogs.AlertDialog2
import dialogs.ConfirmDialog
import utils.HarmfulAppsDetector
import dialoglisteners.ConfirmDialogListener

/**
 * The positive button reloads only when the device is back online. Offline, the dialog stays up
 * and a toast repeats the problem. The negative button closes the player.
 */
internal class RetryNetworkDialogListener(
    private val dialog: ConfirmDialog,
    private val activity: ExoPlayerActivity,
) : ConfirmDialogListener {
    override fun onPositiveClick() {
        if (activity.isNetworkConnected()) {
            dialog.dismiss()
            // Reloads from the item's url and licence URL rather than through playableUrl(), so a
            // retry always uses the network source.
            activity.viewModel.loadVideo(activity.contentItem?.url, activity.contentItem?.licenseUrl)
        } else {
            activity.showToast(activity.getString(R.string.no_network_connectivity))
        }
    }

    override fun onNegativeClick() {
        dialog.dismiss()
        activity.exitPlayer()
    }
}

/**
 * Second half of the rotate button's spin. When the first animation ends, it turns the view from
 * fromDegrees to toDegrees around its centre and then restores the icon.
 */
internal class RotateAnimationListener(
    private val fromDegrees: Float,
    private val toDegrees: Float,
    private val duration: Long,
    private val view: ImageView?,
    private val resId: Int,
) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) = Unit
    override fun onAnimationEnd(animation: Animation?) {
        val rotation = RotateAnimation(
            fromDegrees, toDegrees,
            RotateAnimation.RELATIVE_TO_SELF, 0.5f,
            RotateAnimation.RELATIVE_TO_SELF, 0.5f
        )
        rotation.duration = duration
        // fillAfter keeps the final angle after the animation ends, so the icon does not snap back
        // before ImageResourceResetListener runs.
        rotation.fillAfter = true
        rotation.interpolator = AccelerateInterpolator()
        rotation.setAnimationListener(ImageResourceResetListener(view, resId))
        view?.startAnimation(rotation)
    }

    override fun onAnimationRepeat(animation: Animation?) = Unit
}

/**
 * Sets the image resource again once the return spin ends, leaving the icon in its resting look.
 */
internal class ImageResourceResetListener(
    private val view: ImageView?,
    private val resId: Int
) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) = Unit

    override fun onAnimationEnd(animation: Animation?) {
        view?.setImageResource(resId)
    }

    override fun onAnimationRepeat(animation: Animation?) = Unit
}

/**
 * The subclass keeps the generic ArrayList<String> type at runtime, so Gson can build a list of
 * strings in checkHarmfulApps.
 */
internal class HarmfulPackageListToken : TypeToken<ArrayList<String>>()

/**
 * Wraps a lambda as a LiveData observer. Equality and hash come from the wrapped function, so two
 * wrappers of the same function count as one observer.
 */
internal class FunctionObserver(private val function: Function1<Any?, Unit>) : Observer<Any?>,
    FunctionAdapter {
    override fun onChanged(value: Any?) {
        function(value)
    }

    override fun getFunctionDelegate(): Function<*> = function

    override fun equals(other: Any?): Boolean {
        return other is Observer<*> && other is FunctionAdapter && getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}

/**
 * Confirms leaving the player. The positive button dismisses the dialog and exits with RESULT_OK;
 * the negative button does nothing here.
 */
internal class DialogDismissListener(
    private val dialog: ConfirmDialog, private val activity: ExoPlayerActivity
) : ConfirmDialogListener {
    override fun onPositiveClick() {
        dialog.dismiss()
        activity.exitPlayer()
    }

    override fun onNegativeClick() {
    }
}

/**
 * Both callbacks are empty, so the error dialog's buttons cause no further action in the player.
 */
internal class NoOpPlayerListener : AlertDialog2.ConfirmDialogListener {
    override fun onConfirm(requestCode: Int) {}
    override fun onCancel(requestCode: Int) {}
}

/**
 * Receives the detector's result. It acts only while the scope is still active, which ends when
 * onDestroy cancels it, and only when at least one package matched.
 */
internal class HarmfulAppsCallback(
    private val scope: CoroutineScope,
    private val activity: ExoPlayerActivity
) : HarmfulAppsDetector.Callback {
    companion object {
        fun dismissAndFinish(activity: ExoPlayerActivity, dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
            activity.finish()
        }
    }

    override fun onDetected(harmfulPackageNames: List<String>) {
        if (scope.isActive && harmfulPackageNames.isNotEmpty()) {
            // Logs one analytics event carrying all matched names joined with commas; for example,
            // two matches give "a, b".
            FirebaseAnalytics.getInstance(activity).logEvent("recording", Bundle().apply {
                    putString("app_name", harmfulPackageNames.joinToString())
                })
            // Pauses playback before the warning appears.
            activity.reportHarmfulApps()

            // Non-cancelable warning listing one package per line. Its only button dismisses the
            // dialog and finishes the activity, so playback cannot resume from here.
            AlertDialog.Builder(activity)
                .setTitle(R.string.warning)
                .setMessage(activity.getString(R.string.please_uninstall_following_apps) + harmfulPackageNames.joinToString(separator = "\n"))
                .setCancelable(false)
                .setPositiveButton(R.string.okay) { dialog, which ->
                    dismissAndFinish(activity, dialog, which)
                }.show()
        }
    }
}

/**
 * Plays a downloaded (or streamed) content item full screen, with the player's controls, a track
 * picker, a rotate button and the organisation's watermark. Apps that can record the screen block
 * playback.
 */
class ExoPlayerActivity : BaseActivity() {
    /**
     * Set in onCreate. The listener classes read it, so they must not run before onCreate.
     */
    lateinit var viewModel: PlayerViewModel
    var contentItem: ContentItem? = null
    /**
     * Nulled in onDestroy after release, so later calls through ?. do nothing.
     */
    var player: ExoPlayer? = null
    private lateinit var binding: ActivityExoPlayerBinding
    /**
     * Main-thread scope for the harmful-app check, cancelled in onDestroy.
     */
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window out of screenshots and screen capture.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        binding = ActivityExoPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Null when the extra is missing. In that case the title has no fallback from the item,
        // and playableUrl returns null.
        contentItem = intent.getSerializableExtra(PARAM_CONTENT) as ContentItem?
        binding.tvTitle.text = intent.getStringExtra(PARAM_TITLE) ?: contentItem?.name
        intent.getStringExtra(PARAM_WATERMARK_IMG)?.let { ImageLoader.loadImage(binding.ivWatermark, it) }

        player = ExoPlayer.Builder(this).build().also {
            binding.playerView.player = it
            it.addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) = showPlaybackError()
            })
        }
        viewModel = ViewModelProvider(this)[PlayerViewModel::class.java]
        // Each mediaItem value replaces the current source, prepares it and starts playback as
        // soon as it is ready.
        viewModel.mediaItem.observe(this, FunctionObserver { item ->
            player?.setMediaItem(item as androidx.media3.common.MediaItem)
            player?.prepare()
            player?.playWhenReady = true
        })
        binding.ivSettings.setOnClickListener { showTrackSelection() }
        binding.ivRotate.setOnClickListener { rotate() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = confirmExit()
        })
        // The harmful-app check starts only after loading has been requested.
        viewModel.loadVideo(playableUrl(), contentItem?.licenseUrl)
        checkHarmfulApps()
    }

    /** The downloaded copy when there is one (decrypted into the cache when stored encrypted), else the item's address. */
    private fun playableUrl(): String? {
        val file = contentItem?.filePath?.let { File(it) }?.takeIf { it.exists() } ?: return contentItem?.url
        return Uri.fromFile(if (contentItem?.isEncrypted == 1) FileDecryptor.decryptFile(this, file) else file).toString()
    }

    fun isNetworkConnected() = NetworkUtils.isConnected(this)

    /**
     * Shared by both dialog listeners. Reports RESULT_OK to the caller before finishing.
     */
    fun exitPlayer() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /** Playback stops while an app that can record the screen is installed. */
    fun reportHarmfulApps() {
        player?.pause()
    }

    fun showTrackSelection() {
        // Does nothing without a player, or when the dialog reports no tracks it can show. Chosen
        // parameters are written straight back to the player.
        val player = player ?: return
        if (!TrackSelectionDialog.hasSupportedTracks(player)) return
        TrackSelectionDialog.newInstance(R.string.track_selection_title, player.currentTracks,
            player.trackSelectionParameters, true, false,
            { parameters -> player.trackSelectionParameters = parameters }, { }, false)
            .show(supportFragmentManager, TrackSelectionDialog.TAG)
    }

    private fun showPlaybackError() {
        // Offline, this shows a non-cancelable retry-or-exit dialog. Online, it shows a generic
        // warning with no follow-up action.
        if (!isNetworkConnected()) {
            val dialog = ConfirmDialog.newInstance(getString(R.string.exit), getString(R.string.retry),
                getString(R.string.warning), getString(R.string.no_network_connectivity))
            dialog.setListener(RetryNetworkDialogListener(dialog, this))
            dialog.isCancelable = false
            dialog.show(supportFragmentManager, ConfirmDialog.TAG)
        } else {
            AlertDialog2(this, 0, R.drawable.ic_warning, getString(R.string.warning),
                getString(R.string.something_went_wrong), getString(R.string.okay), NoOpPlayerListener(), false).show()
        }
    }

    private fun confirmExit() {
        // A back press never leaves directly; only the dialog's positive button exits, through
        // DialogDismissListener.
        val dialog = ConfirmDialog.newInstance(getString(R.string.cancel), getString(R.string.exit),
            getString(R.string.exit_player), getString(R.string.exit_player_message))
        dialog.setListener(DialogDismissListener(dialog, this))
        dialog.show(supportFragmentManager, ConfirmDialog.TAG)
    }

    private fun rotate() {
        // Toggles orientation. Anything other than landscape, including the initial unspecified
        // value, becomes landscape, and landscape becomes portrait.
        val landscape = requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        requestedOrientation = if (landscape) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // The first 200 ms turn the icon from 0 to 90 degrees. RotateAnimationListener then turns
        // it back from 90 to 0 over another 200 ms, 400 ms in all.
        val first = RotateAnimation(0f, 90f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f)
        first.duration = ROTATE_MILLIS
        first.setAnimationListener(RotateAnimationListener(90f, 0f, ROTATE_MILLIS, binding.ivRotate, R.drawable.ic_rotate))
        binding.ivRotate.startAnimation(first)
    }

    private fun checkHarmfulApps() {
        // No saved list means no check at all.
        val saved = getSharedPreferences("blocked_packages", Context.MODE_PRIVATE).getString("packages", null) ?: return
        // The saved value is a JSON array of package names stored under "packages".
        val blocked: ArrayList<String> = Gson().fromJson(saved, HarmfulPackageListToken().type)
        // The detector runs on the main thread. The callback gets this coroutine's scope so it can
        // skip acting after cancellation.
        scope.launch(Dispatchers.Main) {
            HarmfulAppsDetector(this@ExoPlayerActivity).detect(blocked, HarmfulAppsCallback(this, this@ExoPlayerActivity))
        }
    }

    override fun onStop() {
        super.onStop()
        // Pausing in onStop keeps playback from continuing while the activity is not visible.
        player?.pause()
    }

    override fun onDestroy() {
        // Cancelling first makes HarmfulAppsCallback see an inactive scope and skip its dialog.
        scope.cancel()
        player?.release()
        player = null
        super.onDestroy()
    }

    companion object {
        const val PARAM_CONTENT = "PARAM_CONTENT"
        const val PARAM_TITLE = "PARAM_TITLE"
        const val PARAM_WATERMARK_IMG = "PARAM_WATERMARK_IMG"
        /**
         * Duration of each half of the rotate button's spin.
         */
        private const val ROTATE_MILLIS = 200L

        /**
         * Builds the launch intent. The title may be null, in which case onCreate shows the item's
         * name.
         */
        @JvmStatic
        fun createIntent(context: Context, content: ContentItem, title: String?, watermarkImg: String?): Intent =
            Intent(context, ExoPlayerActivity::class.java)
                .putExtra(PARAM_CONTENT, content)
                .putExtra(PARAM_TITLE, title)
                .putExtra(PARAM_WATERMARK_IMG, watermarkImg)
    }
}
