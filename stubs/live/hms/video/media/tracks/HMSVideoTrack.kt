// Stand-in for the 100ms live SDK (live.hms.video, not served here): a video track; its frames go
// to every sink added to it.
package live.hms.video.media.tracks

import org.webrtc.VideoSink

abstract class HMSVideoTrack internal constructor(trackId: String, source: String) :
    HMSTrack(trackId, HMSTrackType.VIDEO, source) {

    abstract fun addSink(sink: VideoSink)

    abstract fun removeSink(sink: VideoSink)
}
