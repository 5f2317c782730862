package events

/** Live classes changed (one was made, scheduled, cancelled or ended): screens that list them reload. */
class AnalyticsEvent(val isHost: Boolean? = false)
