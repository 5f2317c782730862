/*
 * Holds two helpers for the room's handlers on a LiveSessionActivity: a delayed exit, and an error
 * report that logs and shows a snackbar.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mj.Logger

/**
 * Leaves the session after [delayMillis].
 */
fun exitSession(activity: LiveSessionActivity, delayMillis: Long) {
    // Runs in the activity's lifecycle scope on the main thread, so the exit is dropped if the
    // activity is destroyed during the delay. A delay of zero or less exits at once.
    activity.lifecycleScope.launch(Dispatchers.Main) {
        delay(delayMillis)
        activity.exitSession(false)
    }
}

/**
 * Logs an error of the room with its [code] and shows [message] in the snackbar anchored by
 * [anchorCode].
 */
fun reportError(activity: LiveSessionActivity, message: String, code: Int, anchorCode: Int) {
    Logger.e("LiveSessionActivity", "error $code: $message")
    activity.showSnackbar(message, Snackbar.LENGTH_LONG, anchorCode)
}
