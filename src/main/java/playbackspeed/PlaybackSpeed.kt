package playbackspeed

/** A speed the player offers: its rate and the label shown in the speed menu. */
data class PlaybackSpeed(val speed: Float?, val label: String?)
