/*
 * Talks to the server for the create / edit event screen and reports back through
 * CourseDetailView. fetchBatches hands the tutor's batches to the view, and the screen toggles
 * each batch's isSelected. createEvent and getBatchNames later read only the batches that are
 * picked. Every request runs on the io scheduler, is delivered on the ui scheduler and is kept in
 * the shared CompositeDisposable. A failure reaches onError with the server's message, or with
 * null when the error is not a RetrofitException.
 */
package events

import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import java.util.Calendar
import schedulers.SchedulerProvider
import utils.AppConstants

/**
 * Creates a timetable event for the batches picked in a list (each batch carries its own picked
 * state), or changes an event's name and time, on the server.
 */
class EventPresenter<V : CourseDetailView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /** The tutor's batches, none picked yet, for the pick-list. */
    fun fetchBatches() {
        compositeDisposable.add(
            dataManager.fetchTutorBatches(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    mvpView?.onBatchesSelected(response.data)
                }, { error ->
                    mvpView?.onError((error as? RetrofitException)?.getErrorMessage())
                })
        )
    }

    /** Whether the picked date at hour:minute has already passed. */
    fun isTimeInvalid(calendar: Calendar, hour: Int, minute: Int): Boolean {
        // The calendar is cloned so the caller's keeps its own hour and minute. Seconds and
        // milliseconds stay as they were.
        val picked = calendar.clone() as Calendar
        picked.set(Calendar.HOUR_OF_DAY, hour)
        picked.set(Calendar.MINUTE, minute)
        // Compared with the current moment: with the clock at 10:00, 9:30 on today's date counts
        // as passed, and 10:30 does not.
        return picked.before(Calendar.getInstance())
    }

    /** The picked batches' names, "Algebra 101, Geometry 204". */
    fun getBatchNames(batches: ArrayList<BatchBaseModel>?): String =
        batches.orEmpty().filter { it.isSelected }.joinToString(", ") { it.name }

    /** Sends the event for the picked batches; with none picked the screen is told so. */
    fun createEvent(name: String, batches: ArrayList<BatchBaseModel>?, eventTime: String, notify: Boolean) {
        // Only batches the screen marked isSelected go into the request, and a null list counts as
        // empty.
        val picked = batches.orEmpty().filter { it.isSelected }
        if (picked.isEmpty()) {
            mvpView?.onNoBatchSelected()
            return
        }
        val batchIds = JsonArray()
        picked.forEach { batchIds.add(it.id) }
        // The body holds the name, the picked ids as a batchIds array, eventTime as given, and
        // notify as the server's YES / NO flag value rather than a boolean.
        val body = JsonObject()
        body.addProperty("name", name)
        body.add("batchIds", batchIds)
        body.addProperty("eventTime", eventTime)
        body.addProperty("notify", notifyFlag(notify))
        // On success the view gets created = true, plus whether the server reports the
        // notification sent, by comparing with the YES flag value. Missing data or a missing flag
        // reads as false.
        compositeDisposable.add(
            dataManager.createEvent(dataManager.getAccessToken(), body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    mvpView?.onEventCreated(true, response.data?.isNotificationSent == AppConstants.FlagValue.YES.value)
                }, { error ->
                    mvpView?.onError((error as? RetrofitException)?.getErrorMessage())
                })
        )
    }

    /**
     * Sends a new name and time for event id. Unlike createEvent no batches are sent, and on
     * success the view only hears onEventUpdated.
     */
    fun updateEvent(id: Int, eventTime: String, name: String, notify: Boolean) {
        val body = JsonObject()
        body.addProperty("name", name)
        body.addProperty("eventTime", eventTime)
        body.addProperty("notify", notifyFlag(notify))
        compositeDisposable.add(
            dataManager.updateEvent(dataManager.getAccessToken(), id, body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.onEventUpdated()
                }, { error ->
                    mvpView?.onError((error as? RetrofitException)?.getErrorMessage())
                })
        )
    }

    /**
     * Maps the notify switch to the YES / NO flag value and is shared by create and update.
     */
    private fun notifyFlag(notify: Boolean) =
        if (notify) AppConstants.FlagValue.YES.value else AppConstants.FlagValue.NO.value
}
