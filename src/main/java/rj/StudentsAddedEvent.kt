/*
 * Holds one flag, added, and has no behaviour of its own.
 */
package rj

class StudentsAddedEvent(val added: Boolean)
