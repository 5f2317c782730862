/*
 * Gathers device and window helpers, most for the live room. register and unregister share one
 * slot: the window, its earlier soft-input mode and a handle on the scope's end. Because of this,
 * a second register first gives the earlier window its mode back. Helpers tied to a scope end with
 * it, and that end is moved onto the UI thread.
 */
package c9

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.random.Random

object DeviceUtils {
    /**
     * Reads Settings.Secure.ANDROID_ID; the lint warning on hardware ids is silenced for this
     * call.
     */
    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    // ---- live room ----
    private var registeredWindow: Window? = null
    private var previousSoftInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED
    private var registrationEnd: DisposableHandle? = null

    @JvmStatic
    fun isLandscape(resources: Resources) = ScreenUtils.isLandscape(resources)

    @JvmStatic
    fun isTablet(resources: Resources) = ScreenUtils.isTablet(resources)

    /**
     * While the live room is up its window makes room for the soft keyboard (the chat's input
     * stays in view), until [unregister] is called or the scope ends.
     */
    @JvmStatic
    fun register(window: Window, scope: CoroutineScope) {
        // Run first so an earlier window gets its mode back before this window's mode overwrites
        // the saved value.
        unregister()
        previousSoftInputMode = window.attributes.softInputMode
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        registeredWindow = window
        // Completion can run off the main thread, so the undo is posted to the window. The
        // identity check keeps a later registration of another window from being undone. With no
        // Job in the scope, only unregister ends the registration.
        registrationEnd = scope.coroutineContext[Job]?.invokeOnCompletion {
            window.decorView.post { if (registeredWindow === window) unregister() }
        }
    }

    /** Gives the registered window back the keyboard mode it had. */
    @JvmStatic
    fun unregister() {
        // Disposed first so the scope's end cannot run unregister a second time.
        registrationEnd?.dispose()
        registrationEnd = null
        registeredWindow?.setSoftInputMode(previousSoftInputMode)
        registeredWindow = null
    }

    /** Whether the screen that owns the window runs in picture-in-picture. */
    @JvmStatic
    fun isInPipMode(window: Window, context: Context): Boolean =
        ((context as? Activity) ?: (window.context as? Activity))?.isInPictureInPictureMode == true

    /**
     * Shows the room's snackbar, tagged with the notice's code (so a later check can tell which
     * notice is up): a tutor's at the top, clear of the controls along the bottom, a learner's at
     * the bottom. onDismissed gets Snackbar's dismiss event; the snackbar goes when the scope ends.
     */
    @JvmStatic
    fun attachSnackbar(
        activity: Activity,
        snackbar: Snackbar,
        code: Int,
        scope: CoroutineScope,
        isTutor: Boolean,
        onDismissed: (Int) -> Unit
    ) {
        snackbar.view.tag = code
        if (isTutor) {
            // Only these two parent types get top gravity; other layout params are left as they
            // are.
            when (val params = snackbar.view.layoutParams) {
                is FrameLayout.LayoutParams -> params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                is CoordinatorLayout.LayoutParams -> params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            }
        }
        // Completion can arrive on another thread, so the dismissal is run on the UI thread.
        val scopeEnd = scope.coroutineContext[Job]?.invokeOnCompletion { activity.runOnUiThread { snackbar.dismiss() } }
        snackbar.addCallback(object : Snackbar.Callback() {
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                // Dropping the scope handler stops a later scope end from touching this snackbar;
                // the callback is skipped while the activity is finishing.
                scopeEnd?.dispose()
                if (!activity.isFinishing) onDismissed(event)
            }
        })
        snackbar.show()
    }

    /**
     * Moves the watermark to a new spot inside the container every five seconds, so no part of the
     * stream stays free of it, until the scope ends.
     */
    @JvmStatic
    fun startFloatingAnimation(context: Context, container: View?, watermark: View?, scope: CoroutineScope) {
        if (container == null || watermark == null) return
        scope.launch {
            while (isActive) {
                // Each axis picks a spot from 0 up to the free room. A 1080 px wide container and
                // a 200 px watermark give x below 880, and a watermark wider than its container
                // stays at 0.
                watermark.animate()
                    .x(Random.nextFloat() * (container.width - watermark.width).coerceAtLeast(0))
                    .y(Random.nextFloat() * (container.height - watermark.height).coerceAtLeast(0))
                    .setDuration(1000L)
                    .start()
                delay(5000L)
            }
        }
    }
}
