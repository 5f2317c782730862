package p8

/** The tutor unmuted their mic. */
class OnTutorAudioEnabledEvent
