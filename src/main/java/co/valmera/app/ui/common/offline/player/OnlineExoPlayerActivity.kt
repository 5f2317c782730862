/*
 * Streams one video from an address passed in the intent with a media3 ExoPlayer, optionally
 * starting at a saved position. Unlike the download player, onCreate sets up the source itself
 * with no view model, so playback starts as soon as the player is prepared. The back button, the
 * harmful-app check and the rotate button use the Online-prefixed listener classes above, which
 * call back into finishPlayback, reportHarmfulApps and finish. onDestroy cancels the coroutine
 * scope before releasing the player.
 */
package co.valmera.app.ui.common.offline.player

import android.app.AlertDialog
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import co.valmera.app.databinding.ActivityExoPlayerBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.offline.manager.TrackSelectionDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import com.google.gson.Gson
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import utils.ImageLoader
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import co.valmera.app.R
import com.google.gson.reflect.TypeToken
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import dialogs.AlertDialog2
import dialogs.ConfirmDialog
import utils.HarmfulAppsDetector
import dialoglisteners.ConfirmDialogListener

/**
 * The positive button stops playback and closes the activity; the negative button does nothing
 * here.
 */
internal class OnlineDialogDismissListener(
    private val dialog: ConfirmDialog, private val activity: OnlineExoPlayerActivity
) : ConfirmDialogListener {
    override fun onPositiveClick() {
        dialog.dismiss()
        activity.finishPlayback()
    }

    override fun onNegativeClick() {
    }
}
internal class OnlineNoOpPlayerListener : AlertDialog2.ConfirmDialogListener {
    override fun onConfirm(requestCode: Int) {}
    override fun onCancel(requestCode: Int) {}
}
/**
 * Acts only while the scope is active and at least one package matched. Otherwise it logs at
 * verbose level, including after onDestroy has cancelled the scope.
 */
internal class OnlineHarmfulAppsCallback(
    private val scope: CoroutineScope,
    private val activity: OnlineExoPlayerActivity
) : HarmfulAppsDetector.Callback {
    companion object {
        fun dismissAndFinish(activity: OnlineExoPlayerActivity, dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
            activity.finish()
        }
    }

    override fun onDetected(harmfulPackageNames: List<String>) {
        if (scope.isActive && harmfulPackageNames.isNotEmpty()) {
            // Logs one analytics event with all matched names joined by commas.
            FirebaseAnalytics.getInstance(activity).logEvent("recording", Bundle().apply {
                    putString("app_name", harmfulPackageNames.joinToString())
                })
            activity.reportHarmfulApps()

            // Non-cancelable warning showing one package per line. Its only button finishes the
            // activity, so playback cannot resume from here.
            AlertDialog.Builder(activity)
                .setTitle(R.string.warning)
                .setMessage(activity.getString(R.string.please_uninstall_following_apps) + harmfulPackageNames.joinToString(separator = "\n"))
                .setCancelable(false)
                .setPositiveButton(R.string.okay) { dialog, which ->
                    dismissAndFinish(activity, dialog, which)
                }.show()
        } else {
            Log.v(OnlineExoPlayerActivity::class.java.simpleName, "No harmful Package Found!")
        }
    }
}
/**
 * Keeps the ArrayList<String> type at runtime so Gson can parse the saved list.
 */
internal class OnlineHarmfulPackageListToken : TypeToken<ArrayList<String>>()
/**
 * After the first quarter turn ends, spins the icon from fromDegrees to toDegrees, holds the end
 * angle with fillAfter and then restores the image resource.
 */
internal class OnlineRotateAnimationListener(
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
        rotation.fillAfter = true
        rotation.interpolator = AccelerateInterpolator()
        rotation.setAnimationListener(OnlineImageResourceResetListener(view, resId))
        view?.startAnimation(rotation)
    }

    override fun onAnimationRepeat(animation: Animation?) = Unit
}

/**
 * Sets the icon's image again once the return spin ends.
 */
internal class OnlineImageResourceResetListener(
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
 * Streams a video from its address full screen, with the player's controls, a track picker and a
 * rotate button. Apps that can record the screen block playback.
 */
class OnlineExoPlayerActivity : BaseActivity() {
    /**
     * Nulled after release in onDestroy. Public members reach it through ?., so they do nothing
     * afterwards.
     */
    var player: ExoPlayer? = null
    private lateinit var binding: ActivityExoPlayerBinding
    /**
     * Cancelled in onDestroy, which stops OnlineHarmfulAppsCallback from acting on a late result.
     */
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this window out of screenshots and screen capture.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        binding = ActivityExoPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A null title leaves the text empty; there is no fallback here.
        binding.tvTitle.text = intent.getStringExtra(PARAM_TITLE)
        intent.getStringExtra(PARAM_WATERMARK_IMG)?.let { ImageLoader.loadImage(binding.ivWatermark, it) }
        player = ExoPlayer.Builder(this).build().also {
            binding.playerView.player = it
            // A missing address becomes an empty URI string.
            it.setMediaItem(MediaItem.fromUri(intent.getStringExtra(PARAM_VIDEO_URL) ?: ""))
            // The seek is applied before prepare, and with no PARAM_LAST_SEEK extra playback
            // starts at 0. createIntent does not add this extra, so a caller wanting a start
            // position puts it on the intent itself; for example, 90000 starts at 1:30.
            it.seekTo(intent.getLongExtra(PARAM_LAST_SEEK, 0L))
            it.prepare()
            it.playWhenReady = true
        }
        binding.ivSettings.setOnClickListener { showTrackSelection() }
        binding.ivRotate.setOnClickListener { rotate() }
        // A back press opens a confirm dialog instead of leaving.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val dialog = ConfirmDialog.newInstance(getString(R.string.cancel), getString(R.string.exit),
                    getString(R.string.exit_player), getString(R.string.exit_player_message))
                dialog.setListener(OnlineDialogDismissListener(dialog, this@OnlineExoPlayerActivity))
                dialog.show(supportFragmentManager, ConfirmDialog.TAG)
            }
        })
        checkHarmfulApps()
    }

    /**
     * Stops the player before finishing, without setting a result.
     */
    fun finishPlayback() {
        player?.stop()
        finish()
    }

    /** Playback stops while an app that can record the screen is installed. */
    fun reportHarmfulApps() {
        player?.pause()
    }

    fun showTrackSelection() {
        // With no player or no supported tracks, no dialog opens. Choices are applied to the
        // player directly.
        val player = player ?: return
        if (!TrackSelectionDialog.hasSupportedTracks(player)) return
        TrackSelectionDialog.newInstance(R.string.track_selection_title, player.currentTracks,
            player.trackSelectionParameters, true, false,
            { parameters -> player.trackSelectionParameters = parameters }, { }, false)
            .show(supportFragmentManager, TrackSelectionDialog.TAG)
    }

    private fun rotate() {
        // Anything other than landscape, including the initial unspecified value, goes to
        // landscape; landscape goes to portrait.
        val landscape = requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        requestedOrientation = if (landscape) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // Turns the icon from 0 to 90 degrees in 200 ms; the listener then brings it back to 0 in
        // another 200 ms.
        val first = RotateAnimation(0f, 90f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f)
        first.duration = ROTATE_MILLIS
        first.setAnimationListener(OnlineRotateAnimationListener(90f, 0f, ROTATE_MILLIS, binding.ivRotate, R.drawable.ic_rotate))
        binding.ivRotate.startAnimation(first)
    }

    private fun checkHarmfulApps() {
        // Without a saved JSON list of package names, the check is skipped.
        val saved = getSharedPreferences("blocked_packages", Context.MODE_PRIVATE).getString("packages", null) ?: return
        val blocked: ArrayList<String> = Gson().fromJson(saved, OnlineHarmfulPackageListToken().type)
        // MainScope already runs on the main dispatcher, so the detector runs on the main thread,
        // as in the download player.
        scope.launch {
            HarmfulAppsDetector(this@OnlineExoPlayerActivity).detect(blocked, OnlineHarmfulAppsCallback(this, this@OnlineExoPlayerActivity))
        }
    }

    override fun onStop() {
        super.onStop()
        // Pauses whenever the activity leaves the screen.
        player?.pause()
    }

    override fun onDestroy() {
        // Cancelling before release makes a late detector result get ignored.
        scope.cancel()
        player?.release()
        player = null
        super.onDestroy()
    }

    companion object {
        const val PARAM_VIDEO_URL = "PARAM_VIDEO_URL"
        const val PARAM_TITLE = "PARAM_TITLE"
        const val PARAM_WATERMARK_IMG = "PARAM_WATERMARK_IMG"
        // ---- course store ----
        /** Where the video starts, in milliseconds. */
        const val PARAM_LAST_SEEK = "PARAM_LAST_SEEK"
        /**
         * Length of each half of the rotate icon's spin, in milliseconds.
         */
        private const val ROTATE_MILLIS = 200L

        /**
         * Builds the launch intent; it sets no start position.
         */
        @JvmStatic
        fun createIntent(context: Context, videoUrl: String, title: String?, watermarkImg: String?): Intent =
            Intent(context, OnlineExoPlayerActivity::class.java)
                .putExtra(PARAM_VIDEO_URL, videoUrl)
                .putExtra(PARAM_TITLE, title)
                .putExtra(PARAM_WATERMARK_IMG, watermarkImg)
    }
}
