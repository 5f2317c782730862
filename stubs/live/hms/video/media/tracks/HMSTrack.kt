// Stand-in for the 100ms live SDK (live.hms.video, not served here): a peer's audio or video track.
package live.hms.video.media.tracks

abstract class HMSTrack internal constructor(
    val trackId: String,
    val type: HMSTrackType,
    /** [HMSTrackSource.REGULAR] for camera and mic, [HMSTrackSource.SCREEN] for a screen share. */
    val source: String
) {
    abstract val isMute: Boolean

    override fun toString() = "${javaClass.simpleName}($trackId, $source, mute=$isMute)"
}

enum class HMSTrackType { AUDIO, VIDEO }

object HMSTrackSource {
    const val REGULAR = "regular"
    const val SCREEN = "screen"
}

abstract class HMSAudioTrack internal constructor(trackId: String, source: String) :
    HMSTrack(trackId, HMSTrackType.AUDIO, source)
