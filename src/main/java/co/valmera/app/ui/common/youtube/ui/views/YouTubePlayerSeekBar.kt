/*
 * Builds a horizontal row in code: an elapsed-time label, a seek bar that takes all remaining
 * width, and a duration label. As a YouTubePlayerListener it receives the duration, the current
 * second and the loaded fraction, and maps them onto the bar in whole seconds. As the bar's own
 * change listener it keeps the elapsed label in step and, when the user lets go, hands the chosen
 * second to the SeekBarListener. The seeking flag stops player updates from moving the thumb under
 * the user's finger.
 */
package co.valmera.app.ui.common.youtube.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener
import seekbar.SeekBarListener

/** The player's seek bar: elapsed time, progress (and loaded part), and the video's length. */
class YouTubePlayerSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs), SeekBar.OnSeekBarChangeListener, YouTubePlayerListener {

    private val currentTime = TextView(context).apply { text = format(0f) }
    private val seekBar = SeekBar(context)
    private val videoDuration = TextView(context).apply { text = format(0f) }
    private var listener: SeekBarListener? = null
    private var showBufferingProgress = true
    /**
     * True from touch start to touch stop. While it is set, onCurrentSecond leaves the thumb
     * alone.
     */
    private var seeking = false

    init {
        gravity = Gravity.CENTER_VERTICAL
        addView(currentTime)
        // Zero width with weight 1 gives the bar whatever space the two labels leave.
        addView(seekBar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(videoDuration)
        seekBar.setOnSeekBarChangeListener(this)
    }

    fun setYoutubePlayerSeekBarListener(listener: SeekBarListener?) {
        this.listener = listener
    }

    /**
     * Turning buffering display off also clears any loaded part already drawn.
     */
    fun setShowBufferingProgress(show: Boolean) {
        showBufferingProgress = show
        if (!show) seekBar.secondaryProgress = 0
    }

    /**
     * Truncates to whole seconds and prints minutes:seconds with no hour field. For example, 125.7
     * becomes 2:05 and 3725 becomes 62:05.
     */
    private fun format(seconds: Float): String {
        val total = seconds.toInt()
        return String.format("%d:%02d", total / 60, total % 60)
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Fires for user drags and for player updates alike, so the elapsed label always matches
        // the thumb.
        currentTime.text = format(progress.toFloat())
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        seeking = true
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        seeking = false
        // The seek is sent once, on release, with the final thumb position in seconds. Positions
        // passed through during the drag are never sent.
        listener?.seekTo(seekBar.progress.toFloat())
    }

    override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
        // Progress is in seconds because max comes from the duration in seconds.
        if (!seeking) seekBar.progress = second.toInt()
    }

    override fun onVideoDuration(youTubePlayer: YouTubePlayer, duration: Float) {
        videoDuration.text = format(duration)
        // The duration is truncated for max, so 90.9 seconds gives a max of 90.
        seekBar.max = duration.toInt()
    }

    override fun onVideoLoadedFraction(youTubePlayer: YouTubePlayer, loadedFraction: Float) {
        // Marks the loaded share of max. For example, half loaded on a 90-second video gives 45.
        if (showBufferingProgress) seekBar.secondaryProgress = (loadedFraction * seekBar.max).toInt()
    }

    override fun onVideoId(youTubePlayer: YouTubePlayer, videoId: String) {
        // Resets progress, length and the duration label for the new video until onVideoDuration
        // supplies its length.
        seekBar.progress = 0
        seekBar.max = 0
        videoDuration.text = format(0f)
    }

    /**
     * The remaining player events don't affect the bar.
     */
    override fun onReady(youTubePlayer: YouTubePlayer) {}
    override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerConstants.PlayerState) {}
    override fun onPlaybackQualityChange(youTubePlayer: YouTubePlayer, playbackQuality: PlayerConstants.PlaybackQuality) {}
    override fun onPlaybackRateChange(youTubePlayer: YouTubePlayer, playbackRate: PlayerConstants.PlaybackRate) {}
    override fun onError(youTubePlayer: YouTubePlayer, error: PlayerConstants.PlayerError) {}
    override fun onApiChange(youTubePlayer: YouTubePlayer) {}
}
