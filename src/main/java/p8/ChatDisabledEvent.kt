package p8

/** Sent on the live room's bus when the tutor turns the chat off. */
class ChatDisabledEvent
