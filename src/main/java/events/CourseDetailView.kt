/*
 * Callbacks through which EventPresenter reports to the screen: the batch list, an empty pick, a
 * created or updated event, and failures.
 */
package events

import co.valmera.app.data.model.base.BatchBaseModel
import mvp.MvpView

/** The create / edit event screen, told when the tutor's batches are in and when the event is saved. */
interface CourseDetailView : MvpView {
    fun onBatchesSelected(batches: ArrayList<BatchBaseModel>?)
    fun onNoBatchSelected()
    fun onEventCreated(isCreated: Boolean, isNotificationSent: Boolean?)
    fun onEventUpdated()
    fun onError(message: String?)
}
