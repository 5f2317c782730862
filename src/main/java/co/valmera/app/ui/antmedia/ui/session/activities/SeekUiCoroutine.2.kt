/*
 * Updates the control bar's seek controls from the player's position, using the given seek time
 * when one is passed. Without a player, binding or control bar it returns early and changes
 * nothing.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.util.Log
import jc.toVisibility
import extensions.visible

class SeekUiCoroutine(
    private val activity: LiveSessionActivity,
    private val seekTime: Long?,
    private val allowSeek: Boolean
) {

    fun invoke() {
        val player = activity.liveExoPlayer ?: return
        val position = seekTime ?: player.currentPosition
        val binding = activity.getLayoutBinding() ?: return
        val controls = binding.controlBar ?: return
        
        controls.tvDuration.visible()
        // Seeking forward stays possible while a 10 s jump still lies inside a known duration
        val seekable = if (position + 10000L < player.duration && player.duration != 0L) {
            true
        } else {
            allowSeek
        }
        controls.seekForwardControls.visibility = seekable.toVisibility()
        controls.seekDisabledControls.visibility = (!seekable).toVisibility()
        controls.seekButton.isEnabled = seekable
        controls.seekButton.alpha = if (seekable) 1.0f else 0.5f
        Log.i("LiveSessionActivity", "6")
        // The disabled state is applied only when seeking is off and auto scroll is off too.
        activity.applySeekDisabledState(!seekable && !activity.isAutoScroll())
    }
}
