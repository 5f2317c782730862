package y8

import androidx.media3.common.Player
import androidx.media3.exoplayer.analytics.AnalyticsListener

/**
 * Hears the live room's stream player: its state, errors, first frame and video size (the
 * player's own callbacks), and its audio errors (the analytics callbacks).
 */
interface LivePlayerListener : Player.Listener, AnalyticsListener
