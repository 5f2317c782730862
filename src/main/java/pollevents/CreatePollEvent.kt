package pollevents

/** The tutor made a poll in the live room: students fetch it. */
class CreatePollEvent
