/*
 * Enables speaker mode, waits one second, then ends the live session through the view model with
 * the error text for code 101.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R
import kotlinx.coroutines.delay

class EndedLiveMessageSender(private val activity: HMSLiveClassActivity) {
    suspend fun run() {
        activity.setSpeakerMode(true)
        val message = activity.getString(R.string.label_ended_live_error, "101")
        delay(1000)
        activity.mLiveSessionViewModel.endLiveWithError(message)
    }
}
