package g8

/** App events the server counts, with their ids. */
enum class EventType(val eventId: Int) { APP_LAUNCH(1) }
