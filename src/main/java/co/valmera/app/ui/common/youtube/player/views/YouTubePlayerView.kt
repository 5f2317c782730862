/*
 * Wraps the library's YouTubePlayerView, inflated once as this view's only child, and passes
 * initialization, custom UI, release and lifecycle events through to it. setPlayerOptions must be
 * called before initialize, which reads the options once and otherwise uses the library default.
 * Fullscreen here only switches this view's height and the inner player's size, then notifies
 * every registered control.
 */
package co.valmera.app.ui.common.youtube.player.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import co.valmera.app.R
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions
import listeners.AbstractPlayerControls

/**
 * The app's YouTube player view: the library's player (initialized by the screen, with the options
 * set before), plus the fullscreen state the screen and its controls switch and listen to.
 */
class YouTubePlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), LifecycleEventObserver {

    /**
     * Inflated with attachToRoot false, so init has to add it explicitly.
     */
    private val player = LayoutInflater.from(context).inflate(R.layout.view_youtube_player, this, false)
            as com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
    private var playerOptions: IFramePlayerOptions? = null
    private var fullScreen = false
    /**
     * A LinkedHashSet notifies controls in registration order and ignores a control added twice,
     * so each one hears a change once.
     */
    private val fullScreenListeners = LinkedHashSet<AbstractPlayerControls>()

    init {
        addView(player)
    }

    fun setPlayerOptions(options: IFramePlayerOptions?) {
        playerOptions = options
    }

    fun initialize(listener: YouTubePlayerListener) {
        // Options set after this call have no effect on the running player.
        player.initialize(listener, playerOptions ?: IFramePlayerOptions.default)
    }

    fun inflateCustomPlayerUi(layoutId: Int): View = player.inflateCustomPlayerUi(layoutId)

    fun release() = player.release()

    /**
     * Forwarding the events lets the inner player follow the owner's lifecycle once this view is
     * registered as an observer.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) = player.onStateChanged(source, event)

    fun addFullScreenListener(listener: AbstractPlayerControls) = fullScreenListeners.add(listener)

    fun isFullScreen() = fullScreen

    fun enterFullScreen() {
        // Returns early when already in the requested state, so listeners are told only about real
        // changes.
        if (fullScreen) return
        fullScreen = true
        // layoutParams is reassigned rather than just edited, so the new height causes a fresh
        // layout. The view must already have layout params from a parent when this runs.
        layoutParams = layoutParams.apply { height = ViewGroup.LayoutParams.MATCH_PARENT }
        player.matchParent()
        fullScreenListeners.forEach { it.onEnterFullscreen() }
    }

    fun exitFullScreen() {
        if (!fullScreen) return
        fullScreen = false
        layoutParams = layoutParams.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT }
        player.wrapContent()
        fullScreenListeners.forEach { it.onExitFullscreen() }
    }
}
