package t8

/** The session a live room runs beside its main one (a second stream), shared by the room's screens. */
class SecondarySession private constructor() {
    companion object {
        private val instance by lazy { SecondarySession() }

        @JvmStatic
        fun getInstance() = instance
    }
}
