package co.valmera.app.data.model.chatV2.events

/** A download's state changed: the content's id and its new download state. */
class DownloadSocketEvent(val id: String?, val status: Int)
