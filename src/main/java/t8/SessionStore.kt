/*
 * Holds a single lazily created SessionStore; the private constructor forces every caller through
 * getInstance.
 */
package t8

/** The live room's session store: one instance, shared by every helper that asks for it. */
class SessionStore private constructor() {
    companion object {
        private val shared by lazy { SessionStore() }

        @JvmStatic
        fun getInstance() = shared
    }
}
