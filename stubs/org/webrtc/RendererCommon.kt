// Stand-in for WebRTC's RendererCommon (org.webrtc, not served here): how a renderer fits a frame
// into its view, and the events a renderer reports.
package org.webrtc

object RendererCommon {
    /** How a frame is fitted into the view: whole frame shown, view filled, or in between. */
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    /** What a renderer reports: its first frame, and a change of frame size or rotation. */
    interface RendererEvents {
        fun onFirstFrameRendered()
        fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int)
    }
}
