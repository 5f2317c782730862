package p8

/** A message (the text peers send each other) arrived in the live room. */
class OnMessageEvent(val message: String)
