/*
 * Applies the view model's camera flag to the activity's camera state and placeholder; students
 * never see the placeholder, while others see it exactly when the camera is off.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.util.Log

internal class CameraToggleCoroutine(private val activity: HMSLiveClassActivity) {
    suspend operator fun invoke() {
        activity.setCameraState(this@CameraToggleCoroutine.activity.getCameraState(
            activity.mLiveSessionViewModel.mediaState.cam))
        if (activity.mLiveSessionViewModel.isStudent()){
            Log.i("##","7")
            activity.showCameraPlaceholder(false)
        }else{
            Log.i("##","8")
            activity.showCameraPlaceholder(!activity.mLiveSessionViewModel.mediaState.cam)
        }
    }
}
