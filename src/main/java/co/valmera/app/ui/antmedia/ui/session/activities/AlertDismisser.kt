package co.valmera.app.ui.antmedia.ui.session.activities

import kotlinx.coroutines.delay

class AlertDismisser(private val activity: HMSLiveClassActivity) {
    suspend fun run() {
        activity.setSpeakerOn(true)
        activity.setVideoOn(false)
        // One second passes before the dialog is dismissed and the timer restarts from zero.
        delay(1000)
        activity.snackbarDialog?.dismiss()
        activity.resetHmsConnection()
        activity.resetSessionTimer(0)
    }
}
