/*
 * Callbacks the homework presenter makes after a load, a status update, or a save that closes the
 * screen.
 */
package mf

import co.valmera.app.data.model.homework.AssignmentStudentDetail

/** The screen where a tutor reviews one student's homework. */
interface StudentHwView : mvp.ScreenView {
    fun onStudentHwDetailLoaded(detail: AssignmentStudentDetail?)
    fun onStatusUpdated()
    fun onCloseRequested()
}
