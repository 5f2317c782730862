/*
 * Wraps one media3 ExoPlayer for a live stream, creating it lazily and tearing it down on release.
 * The last URL, the listener and the enabled flag outlive the player, so a new player gets the
 * listener back and later prepares reuse the URL. Calls that take a CoroutineScope run their work
 * as launched jobs kept in jobs, which cancelUpdates and release cancel. The enabled flag is ANDed
 * into most playWhenReady writes, so while output is off those paths do not start playback.
 */
package y8

import android.content.Context
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mj.Logger

/**
 * The live room's stream player: a media3 ExoPlayer that plays the session's HLS address, keeps
 * the position across restarts, caps the video quality the user picks and hands its events to a
 * [LivePlayerListener].
 */
class LiveExoPlayer(private val context: Context) {

    /**
     * Null before initialize and after release; every player call goes through a null check.
     */
    private var player: ExoPlayer? = null
    private var mediaUrl: String? = null
    private var listener: LivePlayerListener? = null
    /**
     * Jobs from preparePlayer, initPlayer and setQuality, kept so they can be cancelled together;
     * finished jobs stay listed until the next cancel.
     */
    private val jobs = ArrayList<Job>()
    /**
     * The scope of the latest launch or setLifecycleOwner; cancelUpdates only acts when handed
     * this scope or null.
     */
    private var scope: CoroutineScope? = null
    private var enabled = true
    /**
     * Volume restored when output is turned back on; nothing here changes it from 1.
     */
    private var outputVolume = 1f

    /** Creates the player; a player made before is released first. */
    fun initialize() {
        // Releasing first detaches the listener from the old player and cancels queued jobs, so
        // only one player exists at a time.
        release()
        player = ExoPlayer.Builder(context).build().also { exo ->
            listener?.let { attach(exo, it) }
        }
    }

    fun getExoPlayer(): ExoPlayer? = player

    /** The address to play; it is loaded by the next prepare. */
    fun setMediaUrl(url: String?) {
        mediaUrl = url
        // With no player yet, or an empty URL, only the address is stored; a null or empty URL
        // leaves the current media item in place.
        if (url.isNullOrEmpty()) return
        player?.run {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
        }
    }

    /** Plays [url] from its live edge. */
    fun playMediaUrl(url: String) {
        // Creates the player on first use, so callers need not call initialize first.
        if (player == null) initialize()
        setMediaUrl(url)
        player?.playWhenReady = enabled
    }

    /** Prepares the player again on [url] (or the last address) in [scope], playing when asked. */
    fun preparePlayer(scope: CoroutineScope, url: String?, playWhenReady: Boolean) {
        this.scope = scope
        // The work runs when the scope's dispatcher gets to it, not during this call; a null url
        // reuses the stored address.
        jobs += scope.launch {
            if (player == null) initialize()
            setMediaUrl(url ?: mediaUrl)
            player?.playWhenReady = playWhenReady && enabled
        }
    }

    /**
     * Sets the player up again after an error, in [scope]: a new player on the same address when
     * the stream is HLS, else the same player prepared again.
     */
    fun initPlayer(scope: CoroutineScope, isHls: Boolean, playWhenReady: Boolean) {
        this.scope = scope
        jobs += scope.launch {
            // The position is read before any new player is made, since a fresh player starts at
            // 0.
            val position = currentPosition()
            // HLS gets a new player and starts over; other streams keep the player and seek back
            // to the saved position, e.g. 42000 ms, after preparing again.
            if (isHls || player == null) initialize()
            setMediaUrl(mediaUrl)
            if (!isHls && position > 0) player?.seekTo(position)
            player?.playWhenReady = playWhenReady && enabled
        }
    }

    fun setPlayerListener(listener: LivePlayerListener) {
        // The old listener comes off the current player first, so its events are not delivered
        // twice.
        this.listener?.let { old -> player?.let { detach(it, old) } }
        this.listener = listener
        player?.let { attach(it, listener) }
    }

    fun play() {
        player?.playWhenReady = enabled
        player?.play()
    }

    fun pause() {
        player?.pause()
    }

    fun resume() = play()

    /** Pauses or plays as [paused] says. */
    fun setPaused(paused: Boolean) {
        if (paused) pause() else play()
    }

    fun setPlayWhenReady(playWhenReady: Boolean) {
        player?.playWhenReady = playWhenReady && enabled
    }

    /**
     * Turns the player's output off (silent and paused, while the user speaks on stage) or on
     * again.
     */
    fun setEnabled(enabled: Boolean) {
        // Muting keeps outputVolume, so enabling again restores that level.
        this.enabled = enabled
        player?.run {
            volume = if (enabled) outputVolume else 0f
            playWhenReady = enabled
        }
    }

    fun seekTo(position: Long) {
        // Negative targets clamp to 0, e.g. rewind at 4000 ms seeks to 0 rather than -6000.
        player?.seekTo(position.coerceAtLeast(0))
    }

    fun seekToPosition(position: Long) = seekTo(position)

    /** Seeks to [position] in the media item [index], when the player has that many. */
    fun seekToWindow(index: Int, position: Long) {
        val exo = player ?: return
        // An out-of-range index falls back to a seek within the current item, e.g. index 3 when
        // the player holds one item.
        if (index in 0 until exo.mediaItemCount) exo.seekTo(index, position.coerceAtLeast(0))
        else exo.seekTo(position.coerceAtLeast(0))
    }

    /** Back 10 seconds. */
    fun rewind() {
        seekTo(currentPosition() - SEEK_STEP_MS)
    }

    /** On 10 seconds, never past the live edge. */
    fun fastForward() {
        // Clamped to the live edge, e.g. at 55000 ms with the edge at 60000 this seeks to 60000,
        // not 65000.
        seekTo(minOf(currentPosition() + SEEK_STEP_MS, getLiveEdgePosition()))
    }

    fun getCurrentPosition(): Long = player?.currentPosition ?: 0L

    fun currentPosition(): Long = getCurrentPosition()

    /**
     * The JVM name keeps this getter from clashing with the getCurrentPosition method, which it
     * would otherwise share a signature with.
     */
    @get:JvmName("currentPositionValue")
    val currentPosition: Long get() = getCurrentPosition()

    fun getCurrentWindowIndex(): Int = player?.currentMediaItemIndex ?: 0

    /** The length so far; 0 while unknown. */
    fun getBufferedPosition(): Long = player?.bufferedPosition ?: 0L

    /**
     * C.TIME_UNSET, reported while the duration is unknown, becomes 0.
     */
    fun getDuration(): Long = player?.duration?.takeIf { it != C.TIME_UNSET } ?: 0L

    /** Where the stream is live now: the end of what is buffered of the live window. */
    fun getLiveEdgePosition(): Long {
        val exo = player ?: return 0L
        val duration = getDuration()
        // For a live item with a known duration the duration is the edge; otherwise the larger of
        // duration and position, so the edge is never behind the playhead.
        return if (exo.isCurrentMediaItemLive && duration > 0) duration else maxOf(duration, exo.currentPosition)
    }

    /**
     * Caps the video at the picked quality ("720p" allows up to 720 lines; "Auto" or none lifts
     * the cap), keeping the position when [keepPosition].
     */
    fun setQuality(scope: CoroutineScope, quality: String?, keepPosition: Boolean) {
        this.scope = scope
        jobs += scope.launch {
            val exo = player ?: return@launch
            val position = exo.currentPosition
            // Keeps only the digits, e.g. "720p" gives 720; "Auto" or null gives null and clears
            // the cap.
            val height = quality?.filter { it.isDigit() }?.toIntOrNull()
            exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon().apply {
                // Width is left unbounded so only the height limits which video track is picked.
                if (height == null) clearVideoSizeConstraints() else setMaxVideoSize(Int.MAX_VALUE, height)
            }.build()
            // Seeks back to the position read before the track parameters changed.
            if (keepPosition) exo.seekTo(position)
            Logger.d(TAG, "setQuality: $quality")
        }
    }

    /** The scope the player's work runs in from now on, e.g. the activity's while it is shown. */
    fun setLifecycleOwner(scope: LifecycleCoroutineScope) {
        // Jobs launched in the previous scope are cancelled before the switch.
        cancelUpdates(this.scope)
        this.scope = scope
    }

    /** Stops the work (prepares, quality changes) the player started in [scope] and has not done. */
    fun cancelUpdates(scope: CoroutineScope?) {
        // Null cancels every job; a scope other than the current one cancels nothing.
        if (scope == null || scope == this.scope) {
            jobs.forEach { it.cancel() }
            jobs.clear()
        }
    }

    fun release() {
        cancelUpdates(null)
        player?.let { exo ->
            listener?.let { detach(exo, it) }
            exo.release()
        }
        player = null
    }

    private fun attach(exo: ExoPlayer, listener: LivePlayerListener) {
        // The listener gets both the player callbacks and the analytics ones, so it must be
        // removed from both in detach.
        exo.addListener(listener)
        exo.addAnalyticsListener(listener)
    }

    private fun detach(exo: ExoPlayer, listener: LivePlayerListener) {
        exo.removeListener(listener)
        exo.removeAnalyticsListener(listener)
    }

    private companion object {
        const val TAG = "LiveExoPlayer"
        const val SEEK_STEP_MS = 10_000L
    }
}
