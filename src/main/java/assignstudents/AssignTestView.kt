/*
 * The callbacks the test-assignment presenter uses to show students and their active count.
 */
package assignstudents

import co.valmera.app.data.model.base.StudentBaseModel

/** The screen that picks the students a test is assigned to. */
interface AssignTestView : mvp.ScreenView {
    fun showStudents(studentList: List<StudentBaseModel>)
    fun setTotalStudents(count: Int)
}
