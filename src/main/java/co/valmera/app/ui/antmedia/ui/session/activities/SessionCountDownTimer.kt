/*
 * Counts down totalMillis in one-second ticks and pushes Running states to the view model.
 * Finished is pushed on completion, and the poll-result flag is cleared at that point.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.os.CountDownTimer
import livesession.CountdownState

internal class SessionCountDownTimer(private val totalMillis: Long, private val activity: LiveSessionActivity)
    : CountDownTimer(totalMillis, 1000) {
    override fun onFinish() {
        activity.setPollResultShown(false)
        activity.mLiveSessionViewModel.setCountdownState(CountdownState.Finished)
    }

    override fun onTick(millisUntilFinished: Long) {
        // The state holds both the time left and the time elapsed, e.g. totalMillis 60000 with
        // 45000 left gives 15000 elapsed.
        activity.mLiveSessionViewModel.setCountdownState(CountdownState.Running(millisUntilFinished,
                totalMillis - millisUntilFinished))
    }
}
