/*
 * On each countdown tick it writes the formatted remaining time into the timer view. It sends the
 * remaining seconds to the view model whenever the shared counter passes the hasReached(10) check.
 * A value of -1 means the countdown has ended and triggers the end-of-timer handling.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.databinding.LayoutLiveSessionTimerBinding
import mj.TimeFormatter
import analytics.AnalyticsTracker
import kotlin.jvm.internal.Ref
import utils.hasReached

internal class TimerTickAction(
        private val counter: Ref.IntRef,
        private val activity: LiveSessionActivity,
        private val timerBinding: LayoutLiveSessionTimerBinding
) : (Long) -> Unit {
    override fun invoke(millsUntilFinished: Long) {
        if (counter.element.hasReached(10)) {
            counter.element = 1
            activity.mLiveSessionViewModel
                    .updateRemainingTime((millsUntilFinished / 1000).toInt(), activity.getLastSelectedIndex())
        }
        counter.element++

        timerBinding.tvTimer.text = TimeFormatter.formatDuration(millsUntilFinished)
        // -1 marks the end of the countdown
        if (millsUntilFinished == -1L) {
            // formatDuration has already run on -1, so this overwrites its result.
            timerBinding.tvTimer.text = "0sec"

            // When no host is present and the live player is initialised, the question's submit
            // button is clicked automatically.
            if (!activity.isHostPresent && activity.isLiveExoPlayerInitialized()) {
                activity.getLayoutBinding()?.layoutQuestion?.btnSubmit?.performClick()
            }

            // The view model's finish handling runs only when the live player is not initialised.
            if (!activity.isLiveExoPlayerInitialized()) {
                activity.mLiveSessionViewModel.onTimerFinished()
            }

            activity.mLiveSessionViewModel.getAnalyticsTracker()?.logEvent(AnalyticsTracker.TriggerType.TIMES_UP,
                    activity.mLiveSessionViewModel.getTrackingData())

            activity.mLiveSessionViewModel.setTimeUp(true)
        }
    }
}
