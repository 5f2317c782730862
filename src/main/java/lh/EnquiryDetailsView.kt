/*
 * Callbacks through which EnquiryDetailsPresenter hands results back to the screen: loaded
 * activities, a changed status, a finished deletion and an added student.
 */
package lh

import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.enquiry.EnquiryListActivityModel
import co.valmera.app.data.model.enquiry.EnquiryStatus

/** The screen of one enquiry. */
interface EnquiryDetailsView : mvp.ScreenView {
    fun finishWithResult()
    fun onStatusUpdated(status: EnquiryStatus?)
    fun onActivitiesLoaded(model: EnquiryListActivityModel?)
    fun onStudentAdded()
    fun showBatchSelector(selectedBatches: ArrayList<BatchBaseModel>?)
}
