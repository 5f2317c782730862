package co.valmera.app.data.model.chatV2.events

/** An event the server pushed over the app's socket. */
open class GlobalSocketEvent
