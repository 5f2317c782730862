package co.valmera.app.ui.antmedia.ui.session.activities

import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import logging.AppLogger

/**
 * Results of a session store write are only logged; a failure is neither retried nor shown to the
 * user.
 */
class SessionStoreActionListener : HMSActionResultListener {
    override fun onError(error: HMSException) {
        AppLogger.d("HMSLiveClassActivity", "Session Store: HMSActionResultListener got fails")
    }

    override fun onSuccess() {
        AppLogger.d(
            "HMSLiveClassActivity",
            "Session Store: HMSActionResultListener set successfully"
        )
    }
}
