/*
 * Callbacks raised by the question adapter: an answer set or cleared, a choice that has dependent
 * options, and a submit-state refresh.
 */
package survey

/** What the survey's question list tells its screen as the student answers. */
interface SurveyAnswerListener {
    fun onAnswerChanged(questionId: String, selectedOptions: HashSet<String>?, textAnswer: String?)
    fun onAnswerCleared(questionId: String?)
    fun onOptionChanged(answer: String?, optionId: String, position: Int)
    fun updateSubmitState()
}
