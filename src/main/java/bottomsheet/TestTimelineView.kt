/*
 * Implemented by the schedule screen; each time comes as display text and epoch milliseconds.
 */
package bottomsheet

/** The screen a free test's schedule sheets answer to: the chosen attempts and the start and end times. */
interface TestTimelineView {
    fun setAttempts(attemptsText: String)
    fun onStartTimeSelected(startTime: String, time: Long)
    fun onEndTimeSelected(endTime: String, time: Long)
}
