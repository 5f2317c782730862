/*
 * Asks the local video track to switch camera, with CameraSwitchListener handling the result.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import services.AppServices

class SwitchCameraCoroutine(private val activity: HMSLiveClassActivity, private val isFront: Boolean) {

    fun run() {
        val sdk = AppServices.getInstance().getSdk()
        val localPeer = sdk?.getLocalPeer()
        val currentVideoTrack = localPeer?.videoTrack
        currentVideoTrack?.switchCamera(CameraSwitchListener(activity, isFront))

        // Called at once, without waiting for the switch result and even when no track exists.
        activity.switchCamera()
    }
}
