/*
 * Declares only a callback contract with no state or logic. The live room implements
 * ActionListener to receive a chosen poll option, the session metadata (which may be null), and
 * ExoPlayer audio sink and codec errors with their event time.
 */
package actions

import androidx.media3.exoplayer.analytics.AnalyticsListener
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.hms.MetaDataStateFromDB

/** The live room's action handling. Only its listener is used: the room implements it. */
class ActionHandler {
    /** What the live room does for a poll answer, the session's stored state and player audio errors. */
    interface ActionListener {
        fun submitPollOption(selectedPollOptionEntity: OptionData)
        fun handleSessionMetaData(metaData: MetaDataStateFromDB?)
        fun onAudioSinkError(eventTime: AnalyticsListener.EventTime, audioSinkError: Exception)
        fun onAudioCodecError(eventTime: AnalyticsListener.EventTime, audioCodecError: Exception)
    }
}
