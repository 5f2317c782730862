package co.valmera.app.ui.antmedia.ui.session.activities

import android.os.CountDownTimer

/**
 * Counts down the session's remaining time once a second, passing the seconds left to the
 * activity; at the end the view model is told the timer finished.
 */
internal fun LiveSessionActivity.CurrentSessionTimer(): CountDownTimer {
    val activity = this
    val remainingMillis = mLiveSessionViewModel.getRemainingTime() * 1000L
    return object : CountDownTimer(remainingMillis, 1000L) {
        override fun onTick(millisUntilFinished: Long) {
            activity.onSessionTimerTick(millisUntilFinished / 1000L)
        }

        override fun onFinish() {
            activity.mLiveSessionViewModel.onTimerFinished()
        }
    }
}
