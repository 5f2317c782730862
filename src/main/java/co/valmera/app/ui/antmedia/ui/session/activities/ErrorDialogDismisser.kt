/*
 * Shows a connection-error toast unless publishing, turns speaker mode off and tutor video on,
 * then after one second dismisses snackbar3 and leaves the session.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R
import kotlinx.coroutines.delay

class ErrorDialogDismisser(private val activity: HMSLiveClassActivity) {
    suspend fun run() {
        if (!activity.mLiveSessionViewModel.isPublishing) activity.showToastRes(R.string.connection_error)

        activity.setSpeakerMode(false)
        activity.setTutorVideo(true)

        delay(1000)
        activity.snackbar3?.dismiss()
        activity.leaveSession(0L, true)
    }
}
