/*
 * A marker with no data; receiving this type is the whole message.
 */
package events

class LogoutEvent
