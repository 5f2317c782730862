/*
 * These are the tutor screen's callbacks. clearIfRequired is true when the page starts a fresh
 * list and false when it should be appended.
 */
package homeworkdetail

import co.valmera.app.data.model.homework.AssignmentDetail
import co.valmera.app.data.model.homework.AssignmentStudentDetailsModel

/** The tutor's homework screen as its presenter sees it. */
interface HomeworkDetailView : mvp.ScreenView {
    fun onHomeworkDetailsLoaded(assignmentDetail: AssignmentDetail)
    fun onStudentsLoaded(clearIfRequired: Boolean, studentsList: AssignmentStudentDetailsModel)
    fun onHomeworkUpdated(addAnother: Boolean)
    fun closeWithResult()
    fun onHomeworkDeleted()
}
