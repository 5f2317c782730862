package co.valmera.app.ui.antmedia.ui.session.activities

import jc.formatTime
import kotlinx.coroutines.delay

class SeekTextUpdater(private val activity: HMSLiveClassActivity) {
    // Refreshes the position text once per second for as long as the player exists.
    suspend fun run() {
        // The loop ends only when the player reference becomes null; while the mic is muted it
        // still wakes every second but skips the refresh.
        while (activity.liveExoPlayer != null) {
            if (!activity.isAudioMuted) {
                activity.refreshSessionState()
                activity.binding?.controlBar?.timerText?.text =
                    activity.liveExoPlayer!!.currentPosition()
                        .formatTime()
            }
            delay(1000)
        }
    }
}
