package events

/** Sent on the app's event bus when the all / archived batches screen is closed with back. */
class AllBatchesClosedEvent
