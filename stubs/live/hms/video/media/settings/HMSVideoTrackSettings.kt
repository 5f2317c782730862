// Stand-in for the 100ms live SDK (live.hms.video, not served here): how a local video track
// captures: which camera, and the frame size.
package live.hms.video.media.settings

data class HMSVideoTrackSettings(
    val cameraFacing: CameraFacing = CameraFacing.FRONT,
    val width: Int = 640,
    val height: Int = 360
) {
    enum class CameraFacing { FRONT, BACK }
}
