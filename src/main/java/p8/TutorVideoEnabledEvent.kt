package p8

/** The tutor turned their camera on. */
class TutorVideoEnabledEvent
