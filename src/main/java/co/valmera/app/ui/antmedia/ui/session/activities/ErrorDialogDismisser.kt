package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R
import kotlinx.coroutines.delay

class ErrorDialogDismisser(private val activity: HMSLiveClassActivity) {
    suspend fun run() {
        // The connection error toast appears only when not broadcasting.
        if (!activity.isBroadcastingNow) activity.showToastRes(R.string.connection_error)

        activity.setSpeakerOn(false)
        activity.setVideoOn(true)

        // Waits one second before dismissing the snackbar and leaving the session.
        delay(1000)
        activity.snackbarDialog?.dismiss()
        activity.leaveAfterHmsError()
    }
}
