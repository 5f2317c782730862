/*
 * On a peer update during reconnection, shows the connected message and tells the activity it has
 * reconnected; otherwise does nothing.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R

internal class PeerUpdateCoroutine(private val activity: HMSLiveClassActivity) {
    suspend operator fun invoke() {
        if(activity.mLiveSessionViewModel.isReconnecting()) {
            activity.showStatusMessage(activity.getString(R.string.connected))
            activity.onReconnected()
        }
    }
}
