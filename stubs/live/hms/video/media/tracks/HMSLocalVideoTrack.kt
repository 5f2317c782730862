// Stand-in for the 100ms live SDK (live.hms.video, not served here): the local peer's camera or
// screen share. While unmuted it gives each sink the picture it captures (one colour per peer and
// camera, as no camera is at hand); when muted, a black frame.
package live.hms.video.media.tracks

import java.util.concurrent.CopyOnWriteArrayList
import live.hms.video.error.HMSException
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.sdk.HMSActionResultListener
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

class HMSLocalVideoTrack internal constructor(
    trackId: String,
    source: String,
    muted: Boolean,
    settings: HMSVideoTrackSettings,
    /** The colour this peer's camera shows. */
    private val colour: Int,
    private val onMuteChanged: (HMSTrack) -> Unit
) : HMSVideoTrack(trackId, source) {

    private val sinks = CopyOnWriteArrayList<VideoSink>()
    private var muted = muted
    private var stopped = false

    var settings: HMSVideoTrackSettings = settings
        private set

    override val isMute: Boolean get() = muted

    fun setMute(mute: Boolean) {
        if (muted == mute) return
        muted = mute
        deliver()
        onMuteChanged(this)
    }

    /** Turns to the other camera; its picture goes to the sinks at once. */
    fun switchCamera(onAction: HMSActionResultListener) {
        if (stopped || source != HMSTrackSource.REGULAR) {
            onAction.onError(HMSException(7002, "Camera unavailable", "The track is not a running camera", "SWITCH_CAMERA"))
            return
        }
        val facing = if (settings.cameraFacing == HMSVideoTrackSettings.CameraFacing.FRONT)
            HMSVideoTrackSettings.CameraFacing.BACK else HMSVideoTrackSettings.CameraFacing.FRONT
        settings = settings.copy(cameraFacing = facing)
        deliver()
        onAction.onSuccess()
    }

    override fun addSink(sink: VideoSink) {
        if (stopped || sinks.contains(sink)) return
        sinks.add(sink)
        sink.onFrame(capture())
    }

    override fun removeSink(sink: VideoSink) {
        sinks.remove(sink)
    }

    /** Ends the track: it captures no more and forgets its sinks. */
    internal fun stop() {
        stopped = true
        sinks.clear()
    }

    /**
     * Frames go out only when a sink is added, the mute state changes or the camera switches,
     * whereas a real camera track keeps sending frames at its capture rate.
     */
    private fun deliver() {
        if (stopped) return
        val frame = capture()
        sinks.forEach { it.onFrame(frame) }
    }

    private fun capture(): VideoFrame {
        val w = settings.width
        val h = settings.height
        val pixel = when {
            muted -> 0xFF000000.toInt()
            source == HMSTrackSource.SCREEN -> lighten(colour)
            settings.cameraFacing == HMSVideoTrackSettings.CameraFacing.BACK -> darken(colour)
            else -> colour
        }
        return VideoFrame(w, h, IntArray(w * h) { pixel }, 0, System.nanoTime())
    }

    private fun darken(c: Int) = 0xFF000000.toInt() or
        (((c shr 16 and 0xFF) / 2) shl 16) or (((c shr 8 and 0xFF) / 2) shl 8) or ((c and 0xFF) / 2)

    private fun lighten(c: Int) = 0xFF000000.toInt() or
        (((c shr 16 and 0xFF) + 255) / 2 shl 16) or (((c shr 8 and 0xFF) + 255) / 2 shl 8) or (((c and 0xFF) + 255) / 2)
}
