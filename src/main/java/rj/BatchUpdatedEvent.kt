/*
 * Holds a batch code, which may be null, and nothing else.
 */
package rj

class BatchUpdatedEvent(val batchCode: String?)
