package livesession

/** Sent on the app's event bus once a student's stream player has started playing the live session. */
class PlaybackStartedEvent
