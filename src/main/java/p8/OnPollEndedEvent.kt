package p8

/** A poll of the live room ended; [resultJson] holds its results as the room sent them. */
class OnPollEndedEvent(val resultJson: String)
