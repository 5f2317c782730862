/*
 * Holds one flag, isActive, and has no behaviour of its own.
 */
package rj

class BatchStatusEvent(val isActive: Boolean)
