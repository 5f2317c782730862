package p8

/** The tutor muted their mic. */
class OnTutorAudioDisabledEvent
