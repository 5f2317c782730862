package events

import co.valmera.app.data.model.chatV2.events.BaseSocketEvent

/** A group conversation was just created on this device; the chat list opens it. */
class GroupCreatedEvent(val conversationId: String?) : BaseSocketEvent()
