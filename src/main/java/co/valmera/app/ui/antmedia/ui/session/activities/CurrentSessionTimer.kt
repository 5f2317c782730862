/*
 * Builds the session countdown and stores it in sessionTimer. It is returned without being
 * started, so the caller must call start().
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.os.CountDownTimer

/**
 * Counts down the session's expected duration once a second, passing the seconds left to the
 * activity; at the end the view model is told the timer finished. A new timer replaces (and
 * cancels) the activity's previous one.
 */
internal fun LiveSessionActivity.CurrentSessionTimer(): CountDownTimer {
    val activity = this
    // expectedDuration is in seconds. For example, 1800 becomes a 1,800,000 ms countdown that
    // ticks every 1000 ms.
    val remainingMillis = expectedDuration * 1000L
    // Cancelling the old timer first keeps only one countdown calling onSessionTimerTick.
    sessionTimer?.cancel()
    val timer = object : CountDownTimer(remainingMillis, 1000L) {
        override fun onTick(millisUntilFinished: Long) {
            // Integer division floors the value, so 59,999 ms left is reported as 59.
            activity.onSessionTimerTick(millisUntilFinished / 1000L)
        }

        override fun onFinish() {
            activity.mLiveSessionViewModel.onTimerFinished()
        }
    }
    sessionTimer = timer
    return timer
}
