/*
 * Tears down local video rendering. It detaches the tutor and screen tracks from the local surface
 * view, clears them in the view model, releases and hides the view, then resets the activity's
 * WebRTC view state.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import extensions.hide

/**
 * Disposes of the WebRTC view and cleans up associated resources.
 */
class DisposeWebRtcViewCoroutine(private val activity: HMSLiveClassActivity) {

    fun run() {
        val binding = activity.binding
        val localSurfaceView = binding?.localGLSurfaceView

        if (localSurfaceView != null) {
            val bottomSheetViewModel = activity.mLiveSessionViewModel
            val videoSink = bottomSheetViewModel.getTutorTrack()
            val screenSink = bottomSheetViewModel.screenTrack()
            // Sinks are removed before release so that no track keeps pushing frames into a
            // released view.
            videoSink?.removeSink(localSurfaceView)
            screenSink?.removeSink(localSurfaceView)
            bottomSheetViewModel.setTutorTrack(null)
            bottomSheetViewModel.setScreenTrack(null)
            localSurfaceView.release()
            bottomSheetViewModel.setRendering(false)
        }

        val secondaryBinding = activity.binding
        if (secondaryBinding?.localGLSurfaceView != null) {
            val localSurfaceView2 = secondaryBinding?.localGLSurfaceView
            localSurfaceView2?.hide()
        }

        // Runs even when there is no surface view.
        activity.resetWebRtcViewState()
    }
}
