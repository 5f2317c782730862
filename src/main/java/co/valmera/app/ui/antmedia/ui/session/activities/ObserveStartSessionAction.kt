/*
 * Sets the connection state, then sends every start-session response to a
 * StartSessionResponseHandler.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

/**
 * One handler instance serves all emissions of this observer.
 */
class ObserveStartSessionAction(private val activity: HMSLiveClassActivity) {

    //Observe Start Session
    val observeStartSession: () -> Unit = {
        activity.updateConnectionState(0)
        val startSessionResponseHandler = StartSessionResponseHandler(activity)
        activity.mLiveSessionViewModel.getStartSessionResponse().observe(activity) { startSessionResponseHandler(it) }
    }
}
