/*
 * Countdown tick handler: shows the formatted remaining time, periodically sends remaining seconds
 * to the view model, and on the -1 end value ends the call, logs times-up and marks the timer
 * ended.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import jc.ViewUtils
import co.valmera.app.databinding.LayoutLiveSessionTimerBinding
import live.hms.video.sdk.HMSSDK
import mj.TimeFormatter
import analytics.AnalyticsTracker
import services.AppServices

internal class TimerTickListener(private var counter: Int,
    private val activity: HMSLiveClassActivity,
    private val binding: LayoutLiveSessionTimerBinding
) : (Long) -> Unit {
    override fun invoke(millisUntilFinished: Long) {
        // Integer division, so 65,400 ms gives 65 seconds.
        val secondsRemaining: Long = millisUntilFinished / 1000L
        if(ViewUtils.isEveryNth(this@TimerTickListener.counter, 10)) {
            // Resetting to 1 means the increment below leaves 2 for the next tick's check.
            counter = 1
            activity.mLiveSessionViewModel.
                updateRemainingTime(secondsRemaining.toInt(), activity.getLastSelectedIndex())
        }
        counter++
        val formatted = TimeFormatter.formatDuration(millisUntilFinished)
        binding.tvTimer.text = formatted
        // -1 marks the end of the countdown
        if(millisUntilFinished == -1L) {
            binding.tvTimer.text = "0sec"
            // Clicks end-call only if chat is hidden and a room manager exists; with no room
            // manager, the SDK leaves directly below.
            if (!activity.isChatVisible && activity.hmsRoomManager != null) {
                activity.binding?.layoutControls?.ivNewEndCall?.performClick()
            }
            if (activity.hmsRoomManager == null) {
                val hmssdk: HMSSDK? = AppServices.getInstance().getSdk()
                hmssdk?.leave()
            }
            activity
                .mLiveSessionViewModel.getAnalyticsTracker()?.logEvent(AnalyticsTracker.TriggerType.TIMES_UP,
                activity.mLiveSessionViewModel.getTrackingData())
            activity.mLiveSessionViewModel.isTimerEnded = true
            
        }
    }
}
