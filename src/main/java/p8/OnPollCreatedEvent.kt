package p8

import co.valmera.app.data.model.antmedia.CreatedPollData

/** A poll was created in the live room; [isNew] when it was just made rather than found on joining. */
class OnPollCreatedEvent(val pollData: CreatedPollData?, val isNew: Boolean)
