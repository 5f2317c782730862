/*
 * Observers check hasPendingContent before getContent, so a value that is delivered again is acted
 * on only once.
 */
package co.valmera.app.ui.base

/** A value a LiveData hands on once: after getContent it is no longer pending. */
class Event<T>(private val content: T) {
    private var handled = false

    fun hasPendingContent() = !handled

    fun getContent(): T {
        handled = true
        return content
    }
}
