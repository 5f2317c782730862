/*
 * Enables speaker mode, hides tutor video, waits one second, then dismisses snackbar3, rejoins the
 * session and sets session time to 0.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import kotlinx.coroutines.delay

class AlertDismisser(private val activity: HMSLiveClassActivity) {
    suspend fun run() {
        activity.setSpeakerMode(true)
        activity.setTutorVideo(false)
        delay(1000)
        activity.snackbar3?.dismiss()
        activity.rejoinSession()
        activity.updateSessionTime(0)
    }
}
