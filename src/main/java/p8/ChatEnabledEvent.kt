package p8

/** Sent on the live room's bus when the tutor turns the chat on. */
class ChatEnabledEvent
