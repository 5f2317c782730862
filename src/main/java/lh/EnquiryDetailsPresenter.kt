/*
 * Drives one enquiry's screen. Every request goes through call, which shows progress, subscribes
 * on the io scheduler, returns to the ui scheduler, hides progress and then either runs the
 * success action or passes the error message to onError. fetchActivities remembers the enquiry and
 * caretaker ids so refresh can repeat it. Adding or marking an activity reloads the activities
 * when it succeeds. Two helpers check picked times and format end times.
 */
package lh

import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.enquiry.EnquiryActivity
import co.valmera.app.data.model.enquiry.EnquiryStatus
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** One enquiry's activities, status, deletion and admission into batches. */
class EnquiryDetailsPresenter<V : EnquiryDetailsView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {
    /**
     * Both stay -1 until fetchActivities runs, so calling refresh before then sends -1 ids.
     */
    private var enquiryId = -1
    private var caretakerId = -1

    /** The tutor whose enquiries these are: the one a caretaker acts for, else the signed-in tutor. */
    fun getSelectedTutorId() = dataManager.getCaretakerTutorId().takeIf { it > 0 } ?: getCurrentTutorId()

    fun getCurrentTutorId() = dataManager.getTutorId()

    /**
     * Progress is dismissed on both paths before the result is handled, so a failure never leaves
     * the dialog showing.
     */
    private fun <T> call(request: Observable<T>, onSuccess: (T) -> Unit) {
        mvpView?.showProgressDialog()
        compositeDisposable.add(
            request.subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.dismissProgressDialog()
                    onSuccess(it)
                }, {
                    mvpView?.dismissProgressDialog()
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    fun fetchActivities(enquiryId: Int, caretakerId: Int) {
        this.enquiryId = enquiryId
        this.caretakerId = caretakerId
        call(dataManager.fetchEnquiryActivities(dataManager.getAccessToken(), enquiryId, caretakerId)) {
            mvpView?.onActivitiesLoaded(it)
        }
    }

    /**
     * Repeats the last fetch with the ids that fetchActivities stored.
     */
    fun refresh() = fetchActivities(enquiryId, caretakerId)

    fun updateStatus(enquiryId: Int, status: EnquiryStatus, caretakerId: Int) {
        // The server receives the status's value field, and the view is told the enum that was
        // sent.
        val body = JsonObject().apply { addProperty("status", status.value) }
        call(dataManager.updateEnquiryStatus(dataManager.getAccessToken(), enquiryId, caretakerId, body)) {
            mvpView?.onStatusUpdated(status)
        }
    }

    fun updateActivity(enquiryId: Int, activity: EnquiryActivity, caretakerId: Int) {
        // The body carries only the activity's type and endTime.
        val body = JsonObject().apply {
            addProperty("type", activity.type)
            addProperty("endTime", activity.endTime)
        }
        // On success the activities are fetched again, which also updates the stored ids.
        call(dataManager.addEnquiryActivity(dataManager.getAccessToken(), enquiryId, caretakerId, body)) {
            fetchActivities(enquiryId, caretakerId)
        }
    }

    fun markActivityStatus(enquiryId: Int, activityId: Int, status: String, caretakerId: Int) {
        val body = JsonObject().apply { addProperty("status", status) }
        // Like updateActivity, a successful mark reloads the activities.
        call(dataManager.markEnquiryActivity(dataManager.getAccessToken(), enquiryId, activityId, caretakerId, body)) {
            fetchActivities(enquiryId, caretakerId)
        }
    }

    fun deleteEnquiry(enquiryId: Int, caretakerId: Int) {
        call(dataManager.deleteEnquiry(dataManager.getAccessToken(), enquiryId, caretakerId)) {
            // Once deleted, the screen finishes with a result.
            mvpView?.finishWithResult()
        }
    }

    fun addStudentWithBatches(name: String?, mobile: String?, batches: ArrayList<BatchBaseModel>?, enquiryId: Int) {
        val body = JsonObject().apply {
            addProperty("name", name)
            addProperty("mobile", mobile)
            // batchIds is an array of batch ids; null batches send an empty array.
            add("batchIds", JsonArray().apply { batches?.forEach { add(it.batchId) } })
        }
        call(dataManager.addEnquiryStudent(dataManager.getAccessToken(), enquiryId, body)) {
            mvpView?.onStudentAdded()
        }
    }

    /** Whether the picked day at hours:minutes is already past. */
    fun isInvalidTime(calendar: Calendar, hours: Int, minutes: Int): Boolean {
        // Cloned so the caller's calendar keeps its own hour and minute.
        val picked = calendar.clone() as Calendar
        picked.set(Calendar.HOUR_OF_DAY, hours)
        picked.set(Calendar.MINUTE, minutes)
        // Seconds and milliseconds come from the original calendar. Example: today at 10:30
        // checked at 11:00 gives true.
        return picked.before(Calendar.getInstance())
    }

    /** The time the activity is due by, as the server keeps it. */
    fun calculateEndTime(calendar: Calendar): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:00", Locale.US).format(calendar.time)
}
