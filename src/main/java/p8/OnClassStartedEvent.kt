package p8

/** The tutor started the class; its stream plays from [url] under [sessionId]. */
class OnClassStartedEvent(val sessionId: String, val url: String)
