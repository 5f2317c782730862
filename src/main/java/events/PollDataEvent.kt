package events

import co.valmera.app.data.model.antmedia.CreatedPollData

/** A live poll to show again on rejoining, with the time it has left; [isRunning] is false once that is none. */
class PollDataEvent(val pollInfo: CreatedPollData, val isRunning: Boolean)
