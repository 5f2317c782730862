/*
 * The presenter shows progress around each request, then delivers the detail, the submit result,
 * or an error together with a re-enabled submit button.
 */
package homework

import co.valmera.app.data.model.homework.AssignmentStudentDetail

/** The student's homework screen as its presenter sees it. */
interface HomeworkDetailView : mvp.MvpView {
    fun showHomeworkDetail(homeworkDetail: AssignmentStudentDetail)
    fun showSubmitResult(isResubmission: Boolean)
    fun enableSubmitButton()
    fun showProgressDialog()
    fun dismissProgressDialog()
    fun onError(message: String?)
}
