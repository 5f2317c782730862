/*
 * Turns a live SDK error into either a delayed rejoin or an error dialog; the activity's
 * isRetryable decides which.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R
import hms.HmsErrorModel
import kotlinx.coroutines.delay
import mj.Logger

/**
 * Handles an error of the live SDK: a retryable one rejoins the room after one second, any other
 * shows the session error dialog.
 */
internal suspend fun LiveSessionActivity.SessionStateCoroutine(error: HmsErrorModel) {
    Logger.d("LiveSessionActivity", "onHmsError: ${error.code} ${error.errorDescription}")
    if (isRetryable(error)) {
        // This is a suspending delay, so cancelling the calling coroutine during the wait skips
        // the rejoin.
        delay(1_000)
        rejoinHMSSession()
    } else {
        val message = error.errorDescription
        // A null or empty description falls back to the generic try-again string.
        showSessionErrorDialog(
            error.code,
            if (message.isNullOrEmpty()) getString(R.string.something_went_wrong_try_again) else message
        )
    }
}
