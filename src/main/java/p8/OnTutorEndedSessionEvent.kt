package p8

/** The tutor ended the live session. */
class OnTutorEndedSessionEvent
