/*
 * Hides the reconnect view after calling handleReconnect unless the view model already marks the
 * reconnect handled; the flag is then reset so the next hide triggers handling again.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.View

class HideViewAction(private val activity: LiveSessionActivity) : () -> Unit {
    override fun invoke() {
        val bottomSheetBinding = activity.mLiveSessionViewModel
        if (!bottomSheetBinding.isReconnectHandled()) {
            activity.handleReconnect()
        }
        bottomSheetBinding.setReconnectHandled(false)

        activity.getLayoutBinding()?.reconnectView?.visibility = View.GONE
    }
}
