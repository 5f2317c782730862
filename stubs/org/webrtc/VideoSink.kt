// Stand-in for WebRTC's VideoSink (org.webrtc, not served here): anything that takes a track's
// frames.
package org.webrtc

fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}
