/*
 * Callbacks the student-selection presenter drives: a page of students after each fetch, and the
 * tutor's batches for filtering.
 */
package studentselection

import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.batch.list.TotalBatchesModel

/** The students picker of a fee record, as its presenter fills it. */
interface StudentListView : mvp.ScreenView {
    fun displayStudents(students: ArrayList<StudentBaseModel>)
    fun onBatchesLoaded(totalBatches: TotalBatchesModel)
}
