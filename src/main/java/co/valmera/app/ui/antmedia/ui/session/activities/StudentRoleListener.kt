/*
 * Result callback for changing a peer's role to student; both outcomes only log, with the peer's
 * name and, on error, the error description.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.models.HMSPeer
import mj.Logger

class StudentRoleListener(private val peer: HMSPeer) : HMSActionResultListener {

    override fun onError(error: HMSException) {
        Logger.d("HMSLiveClassActivity",
            "changeRole to student: onError for peer: " + peer.name + ": " + error.description
        )
    }

    override fun onSuccess() {
        Logger.d("HMSLiveClassActivity",
            "changeRole to student: onSuccess for peer: " + peer.name + ":"
        )
    }
}
