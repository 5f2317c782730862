package co.valmera.app.data.model.chatV2.events

/** A chat event the server pushed over the socket. */
open class BaseSocketEvent : GlobalSocketEvent()
