/*
 * Starts the session by storing the view model's status on the activity and in the status text,
 * starting the player, then signalling initialisation.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

internal class InitSessionCoroutine(private val activity: HMSLiveClassActivity) {
    suspend operator fun invoke() {
        activity.sessionStatus = activity.mLiveSessionViewModel.getSessionStatus()
        activity.binding?.controlBar?.statusText?.text = activity.mLiveSessionViewModel.getSessionStatus()
        activity.mLiveSessionViewModel.startPlayer()
        activity.onSessionInitialised()
    }
}
