// Stand-in for the 100ms live SDK (live.hms.video, not served here): the local peer's microphone.
// Muting it is heard by every peer in the room as a track update.
package live.hms.video.media.tracks

class HMSLocalAudioTrack internal constructor(
    trackId: String,
    muted: Boolean,
    private val onMuteChanged: (HMSTrack) -> Unit
) : HMSAudioTrack(trackId, HMSTrackSource.REGULAR) {

    private var muted = muted

    override val isMute: Boolean get() = muted

    /**
     * No microphone is opened here, so muting changes nothing but this flag and what the room
     * hears of it.
     */
    fun setMute(mute: Boolean) {
        if (muted == mute) return
        muted = mute
        onMuteChanged(this)
    }
}
