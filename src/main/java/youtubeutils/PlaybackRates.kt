/*
 * Rounds a requested speed to the nearest rate in the YouTube player's PlaybackRate enum and
 * applies it.
 */
package youtubeutils

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlaybackRate
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.toFloat
import kotlin.math.abs

/** Plays at the rate the player offers nearest to the one asked (0.25, 0.5, 1, 1.5 or 2). */
fun YouTubePlayer.setPlaybackRate(rate: Float) {
    // UNKNOWN is filtered out so it can never be chosen. For example, 1.2 is 0.2 from 1 and 0.3
    // from 1.5, so it plays at 1. On a tie, minBy keeps the earlier value in enum order.
    setPlaybackRate(PlaybackRate.values().filter { it != PlaybackRate.UNKNOWN }.minBy { abs(it.toFloat() - rate) })
}
