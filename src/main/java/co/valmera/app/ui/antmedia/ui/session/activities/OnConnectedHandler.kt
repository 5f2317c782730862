/*
 * Acts only while the view model reports a reconnect: it shows a connected status message, then
 * calls onReconnected.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R

internal class OnConnectedHandler(private val activity: LiveSessionActivity) {

    fun run() {
        if (activity.mLiveSessionViewModel!!.isReconnecting()) {
            val statusMessage = activity.getString(R.string.connected)
            activity.showStatusMessage(statusMessage)
            activity.onReconnected()
        }
    }
}
