package co.valmera.app.ui.antmedia.ui.session.activities

/**
 * Invoking run triggers the activity's poll timeout handling.
 */
class RoomUpdateCoroutine(private val activity: HMSLiveClassActivity) {

    fun run() {
        activity.onPollTimeout()
    }
}
