/*
 * Handles the result of a local camera switch. A failure is reported to the activity under the
 * switch-camera error code. A success may advance the activity's selected index and reapplies
 * mirroring to match the new camera facing.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import c8.HmsErrorCode
import jc.nextPollIndex
import live.hms.video.error.HMSException
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.sdk.HMSActionResultListener
import mj.Logger
import services.AppServices

/**
 * Listener for handling camera switch operations.
 *
 * @param activity The HMSLiveClassActivity instance where the camera switch is being performed.
 */
class CameraSwitchListener(private val activity: HMSLiveClassActivity, private val isFront: Boolean): HMSActionResultListener {

    override fun onError(error: HMSException) {
        activity.handleHmsError(error, HmsErrorCode.HMS_ERR_SWITCH_CAMERA)
        Logger.d("HMSLiveClassActivity", "switch Camera error: ${error.message}"
        )
    }

    override fun onSuccess() {
        Logger.d("HMSLiveClassActivity", "switch Camera successFull")
        if (isFront) {
            // The index changes only for switches made with isFront set, and only after the switch
            // succeeds.
            activity.lastSelectedIndex = activity.lastSelectedIndex.nextPollIndex()
        }
        if (activity.mLiveSessionViewModel.getMirrorMode() == 1) {
            val cameraFacing =
                AppServices.getInstance().getSdk()?.getLocalPeer()?.videoTrack?.settings?.cameraFacing
                    ?.name
            // With mirror mode 1, the back camera is shown unmirrored. Any other facing is
            // mirrored, including null when the SDK or peer is missing.
            if (cameraFacing == HMSVideoTrackSettings.CameraFacing.BACK.name) {
                activity.binding?.localGLSurfaceView?.setMirror(false)
            } else {
                activity.binding?.localGLSurfaceView?.setMirror(true)
            }
        }
    }
}
