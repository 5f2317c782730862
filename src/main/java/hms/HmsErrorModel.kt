/*
 * Holds one error reported by the live video service. code mirrors errorCode for callers that read
 * it by that name, and toString lists every field for logs.
 */
package hms

/** An error the live video service reported: its code, what it says, and whether the room is lost. */
class HmsErrorModel(
    val errorCode: Int,
    val errorDescription: String?,
    val isTerminal: Boolean
) {
    /** The same as [errorCode]. */
    val code: Int get() = errorCode

    override fun toString() = "HmsErrorModel(errorCode=$errorCode, errorDescription=$errorDescription, isTerminal=$isTerminal)"
}
