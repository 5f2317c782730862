package p8

import events.OnTutorVideoDisabled

/** The tutor turned their camera off; on the app's event bus it reads as [OnTutorVideoDisabled]. */
class OnTutorVideoDisabledEvent : OnTutorVideoDisabled()
