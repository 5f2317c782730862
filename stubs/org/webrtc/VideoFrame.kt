// Stand-in for WebRTC's VideoFrame (org.webrtc, not served here): one picture of a video track,
// held as ARGB pixels, with its rotation and capture time.
package org.webrtc

class VideoFrame(
    val width: Int,
    val height: Int,
    /** ARGB pixels, row by row, width * height of them. */
    val pixels: IntArray,
    val rotation: Int,
    val timestampNs: Long
) {
    val rotatedWidth: Int get() = if (rotation % 180 == 0) width else height
    val rotatedHeight: Int get() = if (rotation % 180 == 0) height else width
}
