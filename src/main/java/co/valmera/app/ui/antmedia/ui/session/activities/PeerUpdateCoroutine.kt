package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R

internal class PeerUpdateCoroutine(private val activity: HMSLiveClassActivity) {
    suspend operator fun invoke() {
        // Shows the connected message only while the view model reports a connection.
        if(activity.mLiveSessionViewModel.isConnected()) {
            activity.showStatusMessage(activity.getString(R.string.connected))
            activity.onReconnected()
        }
    }
}
