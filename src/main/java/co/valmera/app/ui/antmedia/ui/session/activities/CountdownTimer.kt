/*
 * Runs an Android countdown over a fixed duration with one-second ticks, publishing each tick to
 * the view model as a running state; on finish it hides hand raise and marks the countdown
 * finished.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.os.CountDownTimer
import livesession.CountdownState

class CountdownTimer(
    private val millis: Long,
    private val activity: HMSLiveClassActivity,
) : CountDownTimer(millis, 1000) {

    override fun onFinish() {
        activity.setHandRaiseVisibility(false)
        val liveSessionViewModel = activity.mLiveSessionViewModel
        liveSessionViewModel.setCountdownState(CountdownState.Finished)
    }

    override fun onTick(millisUntilFinished: Long) {
        // Example: millis 60000 with 45000 left gives 15000 elapsed.
        val liveSessionViewModel = activity.mLiveSessionViewModel
        // Passes the remaining time and the time elapsed so far
        liveSessionViewModel.setCountdownState(
            CountdownState.Running(
                millisUntilFinished,
                millis.minus(millisUntilFinished)
            )
        )
    }

}
