// Stand-in for the 100ms live SDK (live.hms.video, not served here): another peer's camera or
// screen share as the local peer receives it; its sinks get the sender's frames.
package live.hms.video.media.tracks

import java.util.concurrent.CopyOnWriteArrayList
import org.webrtc.VideoSink

class HMSRemoteVideoTrack internal constructor(private val origin: HMSLocalVideoTrack) :
    HMSVideoTrack(origin.trackId, origin.source) {

    private val sinks = CopyOnWriteArrayList<VideoSink>()

    override val isMute: Boolean get() = origin.isMute

    override fun addSink(sink: VideoSink) {
        if (sinks.addIfAbsent(sink)) origin.addSink(sink)
    }

    override fun removeSink(sink: VideoSink) {
        if (sinks.remove(sink)) origin.removeSink(sink)
    }

    /** Stops receiving: the sinks added here no longer get frames. */
    internal fun detach() {
        sinks.forEach { origin.removeSink(it) }
        sinks.clear()
    }
}
