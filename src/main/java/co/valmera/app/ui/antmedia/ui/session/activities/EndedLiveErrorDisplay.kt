/*
 * Marks the live session as ended and, one second later, ends it with the ended-live error text.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R
import kotlinx.coroutines.delay

internal class EndedLiveErrorDisplay(private val activity: LiveSessionActivity) {

    suspend fun run() {
        activity.mLiveSessionViewModel!!.setLiveEnded(true)
        val errorText = activity.getString(R.string.label_ended_live_error, "101")
        // If the coroutine is cancelled during this wait, endLiveWithError never runs.
        delay(1000)
        activity.mLiveSessionViewModel!!.endLiveWithError(errorText)
    }
}
