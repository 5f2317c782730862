package t8

/** The live room's store of its session, shared by the room's screens. */
class SessionStore private constructor() {
    companion object {
        private val instance by lazy { SessionStore() }

        @JvmStatic
        fun getInstance() = instance
    }
}
