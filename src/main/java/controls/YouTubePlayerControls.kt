/*
 * Drives a controls view's fade from a YouTube player's state. Pausing, ending, buffering or not
 * having started fades it in, and playing queues a hide on the main-thread handler after
 * hideDelay. Every fade first cancels any queued hide, so at most one hide is pending.
 */
package controls

import android.os.Handler
import android.os.Looper
import android.view.View
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerState
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener

/**
 * Fades the player's controls: shown while paused, hidden a while after playing starts, and
 * toggled by a tap.
 */
class YouTubePlayerControls(private val controlsView: View) : AbstractYouTubePlayerListener() {
    private var fadeDuration = 300L
    private var hideDelay = 3000L
    private var isPlaying = false
    private var isShown = true
    private val handler = Handler(Looper.getMainLooper())
    private val hide = Runnable { fade(0f) }

    fun setFadeDuration(duration: Long) {
        fadeDuration = duration
    }

    fun setHideDelay(delay: Long) {
        hideDelay = delay
    }

    fun toggleVisibility() = fade(if (isShown) 0f else 1f)

    private fun fade(alpha: Float) {
        // Only alpha 1 counts as shown; visibility becomes VISIBLE as a fade-in starts and GONE
        // once a fade-out ends.
        isShown = alpha == 1f
        handler.removeCallbacks(hide)
        // With the defaults, a tap while playing shows the controls for 3000 ms, then fades them
        // out over 300 ms.
        if (isShown && isPlaying) handler.postDelayed(hide, hideDelay)
        controlsView.animate().alpha(alpha).setDuration(fadeDuration)
            .withStartAction { if (isShown) controlsView.visibility = View.VISIBLE }
            .withEndAction { if (!isShown) controlsView.visibility = View.GONE }
            .start()
    }

    override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerState) {
        isPlaying = state == PlayerState.PLAYING
        when (state) {
            PlayerState.PLAYING -> {
                handler.removeCallbacks(hide)
                handler.postDelayed(hide, hideDelay)
            }
            PlayerState.PAUSED, PlayerState.ENDED, PlayerState.BUFFERING, PlayerState.UNSTARTED -> fade(1f)
            else -> {}
        }
    }
}
