/*
 * Polls the live player from a coroutine to keep the time bar and position label current.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.widget.TextView
import mj.TimeFormatter
import kotlinx.coroutines.delay

internal class SeekIncrementUpdater(private val activity: LiveSessionActivity) {

    // Refreshes the seek time label once a second while the player exists
    suspend fun run() {
        // Exits once liveExoPlayer is null, or when cancelled during delay.
        while (activity.liveExoPlayer != null) {
            // In a session, updates are skipped but polling continues.
            if (!activity.isInSession) {
                activity.updateTimeBar()
                activity.layoutBinding?.layoutControls?.tvTime?.let { textView: TextView ->
                    textView.text = TimeFormatter.formatDuration(activity.liveExoPlayer!!.currentPosition())
                }
            }
            delay(1000)
        }
    }
}
