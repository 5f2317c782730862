package events

/** Posted on the event bus once a broadcast message has been sent. */
class BroadcastSentEvent
