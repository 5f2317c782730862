package co.valmera.app.ui.antmedia.ui.session.activities

import android.util.Log
import extensions.show
import jc.toVisibility

/**
 * Class representing a coroutine for updating the seek UI in the HMSLiveClassActivity.
 *
 * @param activity The HMSLiveClassActivity instance.
 * @param seekToPosition The optional position to use instead of the player's current position.
 * @param isPlayButtonEnabled Flag that enables the forward controls regardless of the position.
 */
class SeekUiCoroutine(private val activity: HMSLiveClassActivity, private val seekToPosition: Long?, private val isPlayButtonEnabled: Boolean) {

    fun run() {
        // With no player nothing is updated, not even the duration view.
        val hmsRoomManager = activity.liveExoPlayer ?: return
        val position = seekToPosition ?: hmsRoomManager.currentPosition

        val controlBar = activity.binding?.controlBar

        if (controlBar != null) {
            val tvDuration = controlBar.tvDuration
            tvDuration.show()

            // Forward controls are enabled only when more than 10 s remain, e.g. position 50000 ms
            // with duration 70000 ms. A zero duration counts as unknown and disables them unless
            // isPlayButtonEnabled is set.
            val canPlay = (position + 10000L < hmsRoomManager.getDuration() && hmsRoomManager.getDuration() != 0L) || isPlayButtonEnabled

            val playButton = controlBar.playIcon
            val pauseButton = controlBar.pauseIcon
            val seekButton = controlBar.seekButton

            playButton.visibility = canPlay.toVisibility()
            pauseButton.visibility = (!canPlay).toVisibility()

            seekButton.isEnabled = canPlay
            seekButton.alpha = if (canPlay) 1f else 0.5f
            Log.i("##","6")
            // The player counts as at the live edge only when forward controls are off and
            // auto-scroll is off.
            activity.isAtLiveEdge = canPlay.not() && activity.isAutoScrollChat.not()

        }
    }

}
