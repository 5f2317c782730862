package p8

/** The live room's answer that the session was started. */
class OnStartSessionEvent
