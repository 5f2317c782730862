/*
 * An empty Serializable marker class with no fields or behaviour of its own.
 */
package co.valmera.app.data.model.notices.history

import java.io.Serializable

class NoticeHistory : Serializable
