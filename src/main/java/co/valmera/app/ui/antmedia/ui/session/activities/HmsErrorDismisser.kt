/*
 * Handles an HMS error by flagging a retry and clearing the joined state, then after one second
 * closes the alert, leaves the HMS room and hides the loader.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class HmsErrorDismisser(
    private val activity: LiveSessionActivity
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        activity.mLiveSessionViewModel.setRetryingHmsConnection(true)
        activity.mLiveSessionViewModel.setHmsJoined(false)

        delay(1000L)
        activity.alertDialog?.dismiss()
        activity.leaveHmsRoom()
        activity.dismissLoader(0L)
    }
}
