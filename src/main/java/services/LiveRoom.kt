/*
 * Holds the per-room state in copy-on-write lists that AppServices edits and that clear() empties
 * when the user leaves. Until then, the chat lines and removal events only grow. The unread count
 * goes up with each line from someone else and back to zero when the chat is opened.
 */
package services

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.model.antmedia.Events
import co.valmera.app.data.model.antmedia.Messages
import co.valmera.app.data.model.antmedia.RoomParticipants
import java.util.concurrent.CopyOnWriteArrayList

/**
 * What the app keeps of the live room it is in: the participant list, the chat lines with the
 * count of those not yet seen, the comings and goings, and the stream poll events go out on.
 */
class LiveRoom(private val bus: LiveEventBus) {
    private val participants = CopyOnWriteArrayList<RoomParticipants>()
    private val messages = CopyOnWriteArrayList<Messages>()
    private val events = CopyOnWriteArrayList<Events>()
    private val chatCount = MutableLiveData(0)

    /** The participants, the local one first once it is added; safe to change while iterating. */
    fun participantList(): MutableList<RoomParticipants> = participants

    fun addMessage(message: Messages) {
        messages.add(message)
        // The user's own lines are stored but not counted: for example, an unread count of 2
        // becomes 3 for a line from another user, and stays 2 for the user's own.
        if (!message.isOwnMessage) chatCount.value = (chatCount.value ?: 0) + 1
    }

    fun messages(): List<Messages> = messages

    /** Someone's coming or going, in the order they happened. */
    fun events(): List<Events> = events

    fun pollEvents(): LiveEventBus = bus

    internal fun chatCount(): LiveData<Int> = chatCount

    internal fun resetChatCount() {
        chatCount.value = 0
    }

    /**
     * Records [event] and takes the participant it names out of the list (by peer id or
     * connection id); true when one was there.
     */
    internal fun record(event: Events): Boolean {
        // The event is kept even when no participant matches.
        events.add(event)
        // A match on either id is enough, and an empty id in the event is never compared.
        val gone = participants.filter { p ->
            (!event.uniqueID.isNullOrEmpty() && p.hmsUniqueID == event.uniqueID) ||
                (event.connectionID.isNotEmpty() && p.connectionID == event.connectionID)
        }
        // All matches are removed together, so a participant matched by both ids goes once; the
        // result reports whether any left.
        participants.removeAll(gone.toSet())
        return gone.isNotEmpty()
    }

    /**
     * Also sets the unread count back to zero, which needs the main thread because the count is
     * LiveData.
     */
    internal fun clear() {
        participants.clear()
        messages.clear()
        events.clear()
        resetChatCount()
    }
}
