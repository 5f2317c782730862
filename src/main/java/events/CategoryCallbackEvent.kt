package events

/** Posted on the event bus once the interest categories are chosen. */
class CategoryCallbackEvent(val type: String)
