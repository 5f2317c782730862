/*
 * Tears down the local GL surface: both sinks are detached and cleared on the view model, the view
 * is released, and rendering is flagged off.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import extensions.hide

class DisposeWebRtcCoroutine(private val activity: LiveSessionActivity) {

    fun invoke() {
        activity.getLayoutBinding()?.localGLSurfaceView?.let { glView ->
            val viewModel = activity.mLiveSessionViewModel
            viewModel.localSink()?.detach(glView)
            viewModel.remoteSink()?.detach(glView)
            viewModel.setLocalSink(null)
            viewModel.setRemoteSink(null)
            glView.release()
            viewModel.setRendering(false)
        }
        // These two calls sit outside the let, so the WebRTC view state is reset even when the
        // binding or surface view is null.
        activity.getLayoutBinding()?.localGLSurfaceView?.hide()
        activity.resetWebRtcViewState()
    }
}
