package events

/** Sent on the app's event bus when the tutor turns their camera off in a live session. */
open class OnTutorVideoDisabled
