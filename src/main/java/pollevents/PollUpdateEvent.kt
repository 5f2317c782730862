package pollevents

import co.valmera.app.data.model.antmedia.CreatedPollData

/** The live room's poll was made or changed; [poll] is the poll as it stands. */
class PollUpdateEvent(val poll: CreatedPollData?)
