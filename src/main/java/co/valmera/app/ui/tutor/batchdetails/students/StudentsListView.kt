/*
 * Declares the two callbacks StudentsListPresenter makes: one with the loaded data and its reset
 * flag, one with an error message.
 */
package co.valmera.app.ui.tutor.batchdetails.students

import co.valmera.app.data.model.batch.list.BatchStudentsModel
import mvp.MvpView

/** A list of a batch's students, as its presenter fills it. */
interface StudentsListView : MvpView {
    fun onStudentsLoaded(data: BatchStudentsModel.Data, reset: Boolean)
    fun onStudentsError(message: String?)
}
