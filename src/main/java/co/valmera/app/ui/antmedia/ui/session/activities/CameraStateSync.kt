/*
 * Copies the view model's camera flag into the activity's camera state, then decides whether the
 * camera placeholder shows.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.util.Log

internal class CameraStateSync(private val activity: LiveSessionActivity) {

    fun run() {
        activity.setCameraState(activity.getCameraState(activity.mLiveSessionViewModel!!.mediaState().cam))
        // A locked camera view hides the placeholder even when the camera is off.
        if (activity.mLiveSessionViewModel!!.isCameraViewLocked()) {
            Log.i("##", "7")
            activity.showCameraPlaceholder(false)
        } else {
            Log.i("##", "8")
            activity.showCameraPlaceholder(!activity.mLiveSessionViewModel!!.mediaState().cam)
        }
    }
}
