/*
 * Result listener for session store actions that only writes a debug log line on success or
 * failure; the HMSException itself is not logged, and no state changes.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import mj.Logger

class SessionStoreActionListener : HMSActionResultListener {
    override fun onError(error: HMSException) {
        Logger.d("HMSLiveClassActivity", "Session Store: HMSActionResultListener got fails")
    }

    override fun onSuccess() {
        Logger.d(
            "HMSLiveClassActivity",
            "Session Store: HMSActionResultListener set successfully"
        )
    }
}
