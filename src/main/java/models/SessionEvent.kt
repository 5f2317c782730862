/*
 * Events a live session emits, as a sealed hierarchy, so a when over SessionEvent can be
 * exhaustive without an else. The cases without a payload are singletons and compare by identity;
 * MetaDataEvent and TutorEvent carry their value.
 */
package models

import co.valmera.app.data.model.hms.HMSMetaDataValues
import handraise.HandRaiseState

/**
 * What happens to a live session as the room reports it: connection, start, end, errors, a
 * change of the session's metadata, a hand raise step from the tutor, the room closing.
 */
sealed class SessionEvent {
    object ConnectedEvent : SessionEvent()
    object DisconnectedEvent : SessionEvent()
    object StartingSoonEvent : SessionEvent()
    object EndedEvent : SessionEvent()
    object ErrorEvent : SessionEvent()
    object ClosedEvent : SessionEvent()
    class MetaDataEvent(val value: HMSMetaDataValues) : SessionEvent()
    class TutorEvent(val value: HandRaiseState) : SessionEvent()

    /** Codes (by ordinal) the room puts on chat lines, participants and notices. */
    enum class Code {
        /**
         * Ordinals follow declaration order: INCOMING_MESSAGE 0, SESSION_TIMER_UPDATE 1, REJECTED
         * 2. Inserting or moving a constant shifts every code after it.
         */
        INCOMING_MESSAGE,
        SESSION_TIMER_UPDATE,
        REJECTED
    }

    /**
     * Shortcuts that return the enum constants themselves, so SessionEvent.REJECTED ==
     * SessionEvent.Code.REJECTED.
     */
    companion object {
        /** A chat message that came from someone else. */
        val INCOMING_MESSAGE: Code get() = Code.INCOMING_MESSAGE

        /** The session's time is nearly up. */
        val SESSION_TIMER_UPDATE: Code get() = Code.SESSION_TIMER_UPDATE

        /** A participant with no hand raise accepted. */
        val REJECTED: Code get() = Code.REJECTED
    }
}
