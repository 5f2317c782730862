package t8

/** The live room's access to its classes; each screen that asks gets its own. */
class LiveClassRepository private constructor() {
    companion object {
        @JvmStatic
        fun newInstance() = LiveClassRepository()
    }
}
