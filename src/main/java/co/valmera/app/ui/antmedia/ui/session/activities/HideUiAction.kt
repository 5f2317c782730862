/*
 * Hides the loading overlay, and first refreshes session state unless the activity reports a
 * disconnect.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.View

class HideUiAction(private val activity: HMSLiveClassActivity) {

    //Hide UI
    val hideUi: () -> Unit = {
        if (!activity.isDisconnected) {
            // Skipped while disconnected.
            activity.refreshSessionState()
        }
        activity.updateLoadingState(false)
        activity.binding?.loadingView?.visibility = View.GONE
    }
}
