// Stand-in for the 100ms live SDK (live.hms.video, not served here): another peer's microphone as
// the local peer hears it, at its own volume (0 to 10).
package live.hms.video.media.tracks

class HMSRemoteAudioTrack internal constructor(private val origin: HMSLocalAudioTrack) :
    HMSAudioTrack(origin.trackId, origin.source) {

    private var level = 1.0

    override val isMute: Boolean get() = origin.isMute

    /** The volume it plays at, 0 (silent) to 10. */
    val volume: Double get() = level

    fun setVolume(volume: Double) {
        // This only stores the level, as no sound plays here; the real track changes how loud this
        // peer is played.
        level = volume.coerceIn(0.0, 10.0)
    }
}
