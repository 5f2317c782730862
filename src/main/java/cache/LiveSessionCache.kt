/*
 * One shared copy of these fields for the whole app.
 */
package cache

/**
 * What the live room remembers about the user while it is open, read by its helpers (the analytics
 * tracker's user, mic, camera, chat and media flags); cleared when the room closes.
 */
object LiveSessionCache {
    var userId: Int? = null
    var micEnabled = false
    var camEnabled = false
    var chatEnabled = true
    var mediaToggled = false

    /**
     * Restores each field's starting value: chat on, everything else off or null.
     */
    @JvmStatic
    fun clear() {
        userId = null
        micEnabled = false
        camEnabled = false
        chatEnabled = true
        mediaToggled = false
    }
}
