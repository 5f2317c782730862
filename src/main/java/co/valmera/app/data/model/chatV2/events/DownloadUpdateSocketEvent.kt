package co.valmera.app.data.model.chatV2.events

/** The downloads changed as a whole (one finished or was removed): lists reload. */
class DownloadUpdateSocketEvent
