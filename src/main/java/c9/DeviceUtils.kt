package c9

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.random.Random

object DeviceUtils {
    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    // ---- live room ----
    private var registeredWindow: Window? = null
    private var keyboardListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var keyboardOpen = false

    @JvmStatic
    fun isLandscape(resources: Resources) = ScreenUtils.isLandscape(resources)

    @JvmStatic
    fun isTablet(resources: Resources) = ScreenUtils.isTablet(resources)

    /**
     * Follows whether the soft keyboard covers the window until [unregister] is called or the
     * scope ends.
     */
    @JvmStatic
    fun register(window: Window, scope: CoroutineScope) {
        unregister()
        val decorView = window.decorView
        val listener = ViewTreeObserver.OnGlobalLayoutListener { keyboardOpen = isImeVisible(decorView) }
        decorView.viewTreeObserver.addOnGlobalLayoutListener(listener)
        registeredWindow = window
        keyboardListener = listener
        keyboardOpen = isImeVisible(decorView)
        scope.coroutineContext[Job]?.invokeOnCompletion {
            decorView.post { if (registeredWindow === window) unregister() }
        }
    }

    @JvmStatic
    fun unregister() {
        val window = registeredWindow
        val listener = keyboardListener
        if (window != null && listener != null) window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        registeredWindow = null
        keyboardListener = null
        keyboardOpen = false
    }

    /** Whether the soft keyboard is up over the window (followed since [register] for that window). */
    @JvmStatic
    fun isKeyboardOpen(window: Window, context: Context): Boolean =
        if (registeredWindow === window) keyboardOpen else isImeVisible(window.decorView)

    private fun isImeVisible(view: View) =
        ViewCompat.getRootWindowInsets(view)?.isVisible(WindowInsetsCompat.Type.ime()) == true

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
            when (val params = snackbar.view.layoutParams) {
                is FrameLayout.LayoutParams -> params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                is CoordinatorLayout.LayoutParams -> params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            }
        }
        snackbar.addCallback(object : Snackbar.Callback() {
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                if (!activity.isFinishing) onDismissed(event)
            }
        })
        scope.coroutineContext[Job]?.invokeOnCompletion { activity.runOnUiThread { snackbar.dismiss() } }
        snackbar.show()
    }

    /**
     * Moves the watermark to a random place inside the container every few seconds, so it cannot
     * be cropped out of a recording, for as long as the scope lives.
     */
    @JvmStatic
    fun animateFloating(activity: Activity, container: View?, watermark: View?, scope: CoroutineScope): Job? {
        if (container == null || watermark == null) return null
        return scope.launch {
            while (isActive && !activity.isFinishing) {
                val maxX = (container.width - watermark.width).coerceAtLeast(0)
                val maxY = (container.height - watermark.height).coerceAtLeast(0)
                // Inside the container the watermark moves in its coordinates, beside it in the
                // parent's they share.
                val inside = watermark.parent === container
                watermark.animate()
                    .x((if (inside) 0f else container.x) + Random.nextInt(maxX + 1))
                    .y((if (inside) 0f else container.y) + Random.nextInt(maxY + 1))
                    .setDuration(FLOAT_MOVE_MILLIS)
                    .start()
                delay(FLOAT_PERIOD_MILLIS)
            }
        }
    }

    private const val FLOAT_MOVE_MILLIS = 1500L
    private const val FLOAT_PERIOD_MILLIS = 5000L
}
