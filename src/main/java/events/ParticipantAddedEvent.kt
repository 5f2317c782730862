package events

/** Sent when someone was added to the live room's participant list. */
class ParticipantAddedEvent
