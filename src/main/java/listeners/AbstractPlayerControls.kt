/*
 * Subclasses override only the callbacks they need: the fullscreen and resume hooks here do
 * nothing by default, in the same way as the base listener's methods.
 */
package listeners

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener

/** A player listener that also hears the player view entering and leaving fullscreen. */
abstract class AbstractPlayerControls : AbstractYouTubePlayerListener() {
    open fun onEnterFullscreen() {}

    open fun onExitFullscreen() {}

    open fun resumeIfPaused(youTubePlayer: YouTubePlayer) {}
}
