package p8

/** The tutor's connection to the live room dropped. */
class OnTutorDisconnectedEvent
