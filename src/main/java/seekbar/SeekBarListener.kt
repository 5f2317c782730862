/*
 * Implemented by whoever moves playback when the user drags to a new position.
 */
package seekbar

/** Told where the user dragged the player's seek bar to, in seconds. */
interface SeekBarListener {
    fun seekTo(time: Float)
}
