/*
 * Holds no state; newInstance simply constructs it.
 */
package t8

/** The live room's repository of live classes; each caller gets a new one. */
class LiveClassRepository {
    companion object {
        @JvmStatic
        fun newInstance() = LiveClassRepository()
    }
}
