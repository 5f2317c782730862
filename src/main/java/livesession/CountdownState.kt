/*
 * Either Running with its two times or the single Finished object, so a when over the sealed class
 * can be exhaustive.
 */
package livesession

/** A live session's countdown: running with the time left and gone, or finished. */
sealed class CountdownState {
    /** [remainingMillis] left, [elapsedMillis] gone since it started. */
    class Running(val remainingMillis: Long, val elapsedMillis: Long) : CountdownState()

    object Finished : CountdownState()
}
