/*
 * Drives a custom control layer over an embedded YouTube player. It finds the control views inside
 * playerUi, wires their clicks to player calls, and reacts to player events by changing icons,
 * visibility and window state. Construction runs in a fixed order: the tracker is registered, the
 * views are bound, the speed list is filled, and then the listeners and the speed popup are built.
 * The shared YouTubePlayerTracker supplies the state, current second and duration used for
 * play/pause, skip and end-of-video decisions. The fullscreen flag is kept locally, and
 * playing-state changes are forwarded to the PlaybackStateListener.
 */
package co.valmera.app.ui.tutor.batchdetails.resources.ytcustom

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import controls.YouTubePlayerControls
import seekbar.SeekBarListener
import co.valmera.app.R
import co.valmera.app.ui.common.youtube.player.views.YouTubePlayerView
import co.valmera.app.ui.common.youtube.ui.views.YouTubePlayerSeekBar
import jc.ViewUtils
import co.valmera.app.databinding.SpeedMenuBinding
import playbackspeed.PlaybackSpeed
import playbackspeed.SpeedMenuAdapter
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerState
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import listeners.AbstractPlayerControls
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerTracker
import youtubeutils.setPlaybackRate
import androidx.core.content.ContextCompat

/**
 * Acts both as the controls object and as a YouTubePlayerListener, so the player's state, time and
 * fullscreen callbacks arrive here. The context must be a YTPlayerActivity, because the back and
 * fullscreen paths cast it to one.
 */
class CustomPlayerControls(
    private val context: Context,
    private val playerUi: View,
    private val youTubePlayer: YouTubePlayer,
    private val youTubePlayerView: YouTubePlayerView,
    private val listner: PlaybackStateListener,
    private val showSpeedControl: Boolean
) : AbstractPlayerControls(), YouTubePlayerListener {

    private var panel: View? = null
    /**
     * Local record of whether the player is in fullscreen. The three fullscreen click handlers
     * flip it after each call, and setFullscreen lets callers bring it back in line with the view.
     */
    private var fullscreen: Boolean = false

    private var controls: YouTubePlayerControls? = null

    private var seekBar: YouTubePlayerSeekBar? = null
    private var rewindButton: ImageView? = null
    private var forwardButton: ImageView? = null
    private var playPauseButton: ImageView? = null
    private var fullscreenStateText: TextView? = null
    private var fullscreenToggleButton: ImageView? = null
    private var fullscreenContainer: LinearLayout? = null
    private var fullscreenButton: ImageView? = null
    private var speedText: TextView? = null
    private var speedContainer: LinearLayout? = null
    /**
     * Registered with the player in init before anything else, so its state, currentSecond and
     * videoDuration are being tracked by the time any button can be pressed.
     */
    private val tracker: YouTubePlayerTracker = YouTubePlayerTracker()
    private var speeds = arrayListOf<PlaybackSpeed>()
    /**
     * Compared by equality in buildSpeedMenu to decide which menu item is clicked at startup, so
     * it must hold one of the objects in speeds.
     */
    private var selectedSpeed: PlaybackSpeed? = null
    /**
     * Only ever 1 or a speed above 1; setSpeed raises any slower rate to 1.
     */
    private var playbackRate = 1F
    /**
     * Built once by buildSpeedMenu; it stays null if the layout has no speed container, and then
     * onSpeedClick does nothing.
     */
    private var speedMenu: PopupWindow? = null

    companion object {
        /**
         * Seconds before the video's end at which onCurrentSecond leaves the player.
         */
        private const val THRESHOLD_TIME = 1F
    }

    fun setFullscreen(fullscreen: Boolean) {
        this.fullscreen = fullscreen
    }

    fun getFullscreen(): Boolean {
        return this.fullscreen
    }

    init {
        // Added before bindViews so the tracker already receives state updates when the click
        // handlers get wired.
        youTubePlayer.addListener(tracker)
        bindViews(playerUi)
    }

    // Random base for the ids of the speed menu item views
    fun generateViewIdBase() =
        (Math.random() * 100 + 7).toInt()

    /**
     * Replaces any earlier list and defaults the selection to index 1, the 1X entry. It has to run
     * before buildSpeedMenu, which iterates these speeds to create the menu items.
     */
    fun initSpeeds() {
        speeds = arrayListOf()
        speeds.add(PlaybackSpeed(0.5f, "0.5X"))
        speeds.add(PlaybackSpeed(1f, "1X NORMAL"))
        speeds.add(PlaybackSpeed(1.25f, "1.25X"))
        speeds.add(PlaybackSpeed(1.5f, "1.5X"))
        speeds.add(PlaybackSpeed(2f, "2X"))
        selectedSpeed = speeds.getOrNull(1)
    }

    /**
     * A null speed is ignored. A null speed value falls back to 1. For example, the label "1X
     * NORMAL" is split on spaces, so only "1X" is formatted into the speed text, and choosing 0.5
     * sets the player to 0.5 but stores playbackRate as 1.
     */
    fun setSpeed(speed: PlaybackSpeed?) {
        speed?.run {
            val speedNum = this.speed ?: 1f
            youTubePlayer.setPlaybackRate(speedNum)
            playbackRate = if (speedNum > 1) speedNum else 1f
            speedText?.text =
                context.getString(R.string.speed, this.label?.split(" ")?.getOrNull(0))
            selectedSpeed = this
        }
    }

    /**
     * Inflates a popup with one text item per speed, giving the items the ids viewIdBase + index
     * so the shared SpeedMenuAdapter can match a clicked view to a speed index. It returns early
     * when the layout has no speed container.
     */
    private fun buildSpeedMenu() {
        speedContainer ?: return
        val inflater = LayoutInflater.from(context)
        val binding = SpeedMenuBinding.inflate(inflater)
        speedMenu =
            PopupWindow(binding.root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        speedMenu?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val viewIdBase = generateViewIdBase()
        val menuClickListener = SpeedMenuAdapter(
            getSpeed = { speeds.getOrNull(it) },
            onSpeedClick = { setSpeed(it) },
            viewIdBase,
            speedMenu
        )

        // Clears the container so that building the menu again does not stack a second set of
        // items.
        binding.container.removeAllViews()
        var selectedView: View? = null

        speeds.forEachIndexed { index, speed ->
            val itemView = inflater.inflate(
                R.layout.menu_item_simple_tv,
                binding.container,
                false
            ).apply {
                id = viewIdBase + index
                (this as? TextView)?.text = speed.label
            }

            itemView.setOnClickListener(menuClickListener)
            binding.container.addView(itemView)

            if (speed == selectedSpeed) {
                selectedView = itemView
            }
        }
        // Sends the default selection through the same click listener a user tap would use, so
        // that the initial speed goes through the adapter's handling.
        selectedView?.performClick()
    }

    /**
     * Only called from bindViews, after every view field is assigned and initSpeeds has run,
     * because each setter here reads those fields and buildSpeedMenu reads the speed list.
     */
    private fun bindListeners() {
        controls?.apply {
            this.setFadeDuration(50)
            this.setHideDelay(3000)
        }

        playPauseButton?.setOnClickListener { onPlayPauseClick(it) }
        fullscreenToggleButton?.setOnClickListener { onFullscreenToggle(it) }
        fullscreenStateText?.setOnClickListener { onFullscreenIconClick(it) }
        fullscreenContainer?.setOnClickListener { onFullscreenContainerClick(it) }
        forwardButton?.setOnClickListener { onForwardClick(it) }
        rewindButton?.setOnClickListener { onRewindClick(it) }
        panel?.setOnClickListener { onControlsClick(it) }
        playerUi.findViewById<ImageView>(R.id.iv_back).setOnClickListener { onBackButtonClick(it) }

        // The seek bar also listens to the player, and its seekTo callback sends the user's drag
        // back to the player.
        seekBar?.let(youTubePlayer::addListener)
        seekBar?.setYoutubePlayerSeekBarListener(object : SeekBarListener {
            override fun seekTo(time: Float) {
                youTubePlayer.seekTo(time)
            }
        })
        speedContainer?.setOnClickListener { onSpeedClick(it) }
        buildSpeedMenu()
    }

    /**
     * Any view missing from the layout leaves its field null, and the later safe calls then skip
     * it. The controls container is the exception, because the player listener registration
     * asserts it is non-null.
     */
    private fun bindViews(playerUi: View) {
        this.panel = playerUi.findViewById(R.id.panel)
        this.fullscreenButton = playerUi.findViewById(R.id.iv_fullscreen)
        this.fullscreenStateText = playerUi.findViewById(R.id.tv_fullscreen_state)

        val youTubePlayerControls = playerUi.findViewById<View>(R.id.controls_container)
        this.controls = YouTubePlayerControls(youTubePlayerControls)
        youTubePlayer.addListener(this.controls!!)

        this.seekBar = playerUi.findViewById(R.id.youtube_player_seekbar)
        this.forwardButton = playerUi.findViewById(R.id.exo_ffwd)
        this.rewindButton = playerUi.findViewById(R.id.exo_rew)
        this.speedText = playerUi.findViewById(R.id.tv_speed)
        this.speedContainer = playerUi.findViewById(R.id.ll_speed)

        this.playPauseButton = playerUi.findViewById(R.id.play_pause_button)
        // Looks up the same id as fullscreenButton, so the view that toggles fullscreen is also
        // the one whose icon the fullscreen callbacks swap.
        this.fullscreenToggleButton = playerUi.findViewById(R.id.iv_fullscreen)
        this.fullscreenContainer = playerUi.findViewById(R.id.ll_fullscreen)

        // The speed control is shown or hidden according to the showSpeedControl constructor flag.
        speedContainer?.visibility = ViewUtils.booleanToVisibility(showSpeedControl)
        initSpeeds()
        bindListeners()
    }

    /**
     * In fullscreen the back button only leaves fullscreen; otherwise it forwards the press to the
     * hosting YTPlayerActivity.
     */
    fun onBackButtonClick(view: View?) {
        if (youTubePlayerView.isFullScreen()) {
            youTubePlayerView.exitFullScreen()
        } else {
            (context as YTPlayerActivity).onBackPressed()
        }
    }

    /**
     * Shows the popup at the bottom of the window that the seek bar is attached to.
     */
    fun onSpeedClick(view: View?) {
        speedMenu?.showAtLocation(this.seekBar, Gravity.BOTTOM, 0, 0)
    }

    /**
     * Acts only on the tracked PLAYING or PAUSED states, so a tap while buffering or unstarted is
     * ignored. When pausing, the play icon is set right away; the pause icon for resuming is set
     * later by onStateChange once PLAYING is reported.
     */
    fun onPlayPauseClick(view: View?) {
        if (this.tracker.state == PlayerState.PLAYING) {
            this.playPauseButton?.background =
                ContextCompat.getDrawable(context, R.drawable.ic_exo_play_48)
            this.youTubePlayer.pause()
        } else if (this.tracker.state == PlayerState.PAUSED) {
            this.youTubePlayer.play()
        }
    }

    /**
     * The three fullscreen handlers share the same logic: they choose the view call from the local
     * flag and then invert the flag, so the flag must match the view's real state.
     */
    fun onFullscreenToggle(view: View?) {
        if (this.fullscreen) {
            youTubePlayerView.exitFullScreen()
        } else {
            youTubePlayerView.enterFullScreen()
        }
        this.fullscreen = !this.fullscreen
    }

    fun onFullscreenIconClick(view: View?) {
        if (this.fullscreen) {
            youTubePlayerView.exitFullScreen()
        } else {
            youTubePlayerView.enterFullScreen()
        }
        this.fullscreen = !this.fullscreen
    }

    fun onFullscreenContainerClick(view: View?) {
        if (this.fullscreen) {
            youTubePlayerView.exitFullScreen()
        } else {
            youTubePlayerView.enterFullScreen()
        }
        this.fullscreen = !this.fullscreen
    }

    /**
     * Skips forward 10 seconds, capped one second before the end, and only while playing. For
     * example, at second 115 of a 120 second video it seeks to min(125, 119) = 119.
     */
    fun onForwardClick(view: View?) {
        if (this.tracker.state == PlayerState.PLAYING) {
            this.youTubePlayer.seekTo(
                (this.tracker.currentSecond + 10f).coerceAtMost(
                    this.tracker.videoDuration - 1
                )
            )
        }
    }

    /**
     * Skips back 10 seconds, clamped at zero, and only while playing. For example, at second 4 it
     * seeks to max(-6, 0) = 0.
     */
    fun onRewindClick(view: View?) {
        if (this.tracker.state == PlayerState.PLAYING) {
            this.youTubePlayer.seekTo((this.tracker.currentSecond - 10f).coerceAtLeast(0f))
        }
    }

    fun onControlsClick(view: View?) {
        this.controls?.toggleVisibility()
    }

    /**
     * Shows the buffer spinner and hides the three transport buttons while buffering. The branch
     * for false only makes the buttons visible again and does not change the seek bar's buffering
     * display.
     */
    fun setBuffering(isBuffering: Boolean) {
        playerUi.findViewById<ProgressBar>(R.id.pb_buffer).visibility = ViewUtils.booleanToVisibility(
            isBuffering
        )
        if (isBuffering) {
            this.forwardButton?.visibility = View.INVISIBLE
            this.rewindButton?.visibility = View.INVISIBLE
            this.playPauseButton?.visibility = View.INVISIBLE
            seekBar?.setShowBufferingProgress(true)
        } else {
            this.forwardButton?.visibility = View.VISIBLE
            this.rewindButton?.visibility = View.VISIBLE
            this.playPauseButton?.visibility = View.VISIBLE
        }
    }

    interface PlaybackStateListener {
        fun onPlayingChanged(isPlaying: Boolean)
    }

    /**
     * Non-buffering states first clear the buffering layout, and then skip visibility is set from
     * whether the state is PLAYING. This order means that PAUSED, for example, ends up with the
     * spinner gone but rewind and forward hidden.
     */
    override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerState) {
        if (state != PlayerState.BUFFERING) {
            setBuffering(false)
        }
        this.rewindButton?.visibility = ViewUtils.booleanToVisibility(state == PlayerState.PLAYING)
        this.forwardButton?.visibility = ViewUtils.booleanToVisibility(state == PlayerState.PLAYING)

        when (state) {
            (PlayerState.PLAYING) -> {
                // The listener hears true only for PLAYING and false for PAUSED, BUFFERING and
                // UNSTARTED; other states send no notification.
                listner.onPlayingChanged(true)
                this.playPauseButton?.background =
                    ContextCompat.getDrawable(context, R.drawable.ic_exo_pause_48)
                this.panel?.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        android.R.color.transparent
                    )
                )
            }

            (PlayerState.PAUSED) -> {
                listner.onPlayingChanged(false)
                this.playPauseButton?.background =
                    ContextCompat.getDrawable(context, R.drawable.ic_exo_play_48)
                this.panel?.requestFocus()
            }

            (PlayerState.BUFFERING) -> {
                listner.onPlayingChanged(false)
                setBuffering(true)
            }

            (PlayerState.UNSTARTED) -> {
                listner.onPlayingChanged(false)
                setBuffering(true)
            }

            else -> {}
        }
    }

    // Closes the player once playback is within the threshold of the video's end
    @SuppressLint("SetTextI18n")
    override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
        // Closes once fewer than THRESHOLD_TIME seconds remain, e.g. duration 120 and second 119.2
        // leave 0.8, which is at most 1, so the activity goes back. A duration of 0 is not known
        // yet, so nothing closes before the player reports it.
        if (tracker.videoDuration > 0 && tracker.videoDuration - second <= THRESHOLD_TIME) {
            (context as Activity).onBackPressed()
        }
    }

    /**
     * Stretches both playerUi and the YouTubePlayerView to match their parents, sets the window's
     * fullscreen flag and forces landscape orientation on the hosting activity.
     */
    override fun onEnterFullscreen() {
        this.fullscreenButton?.setImageDrawable(
            ContextCompat.getDrawable(
                context,
                R.drawable.ayp_ic_fullscreen_24dp
            )
        )
        this.playerUi.findViewById<TextView>(R.id.tv_fullscreen_state).text =
            context.getString(R.string.fullscreen)
        val layoutParams = this.playerUi!!.layoutParams
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        this.playerUi.layoutParams = layoutParams
        val youTubePlayerView = youTubePlayerView
        val containerLayoutParams = youTubePlayerView.layoutParams
        containerLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        containerLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        youTubePlayerView.layoutParams = containerLayoutParams
        (context as YTPlayerActivity).window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        (context as YTPlayerActivity).requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    /**
     * Restores only playerUi's size, which it again sets to match its parent, asks the window to
     * force non-fullscreen and forces portrait orientation.
     */
    override fun onExitFullscreen() {
        this.fullscreenButton?.setImageDrawable(
            ContextCompat.getDrawable(
                context,
                R.drawable.ayp_ic_fullscreen_exit_24dp
            )
        )
        this.playerUi.findViewById<TextView>(R.id.tv_fullscreen_state).text =
            context.getString(R.string.exit_fullscreen)
        val layoutParams = this.playerUi!!.layoutParams
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        this.playerUi.layoutParams = layoutParams
        (context as YTPlayerActivity).window.setFlags(
            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
        )
        (context as YTPlayerActivity).requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Notifies the listener before calling play, and does so only when the tracker reports PAUSED,
     * so any other state leaves the player untouched.
     */
    override fun resumeIfPaused(youTubePlayer: YouTubePlayer) {
        if (this.tracker.state == PlayerState.PAUSED) {
            listner.onPlayingChanged(true)
            youTubePlayer.play()
        }
    }
}
