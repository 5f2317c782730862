/*
 * Backs the announcement preview screen: it checks whether the signed-in user owns the batch,
 * formats a notice's time with its author, and sends edit and delete requests. Both requests show
 * a progress dialog, run on the io scheduler and return on the ui scheduler. On success each logs
 * an analytics event tagged with the view's batch identifier before telling the view. Failures of
 * either go through one handler that turns the error into a message, and every subscription is
 * kept in the shared composite disposable.
 */
package announcementpreview

import analytics.Analytics
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.Gson
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import java.text.SimpleDateFormat
import java.util.Locale
import javax.inject.Inject

/**
 * Edits and deletes one notice on the server for the announcement preview, and formats its time.
 */
class AnnouncementPreviewPresenter<V : AnnouncementPreviewView> @Inject constructor(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /** The batch owner is the signed-in user whose id the batch names as its owner. */
    fun isBatchOwner(ownerId: Int) = dataManager.getUserId() == ownerId

    /** "2026-12-10T09:30:00" by "Tara Singh" gives "10 Dec 2026, 09:30 AM · Tara Singh". */
    fun formatTimeWithCreator(time: String?, tutorName: String?): String {
        val date = time?.let {
            // A null or unparsable time gives null here instead of throwing, so the raw string is
            // shown instead, or empty text when time is null.
            runCatching { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(it) }.getOrNull()
        }
        // Both formats use Locale.US, so month names and AM/PM do not follow the device language.
        val formatted = date?.let { SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(it) } ?: time.orEmpty()
        // With no tutor name only the time is returned, e.g. "10 Dec 2026, 09:30 AM".
        return if (tutorName.isNullOrEmpty()) formatted else "$formatted · $tutorName"
    }

    fun deleteNotice(noticeId: Int) {
        mvpView?.showProgressDialog()
        compositeDisposable.add(
            dataManager.deleteNotice(dataManager.getAccessToken(), noticeId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    // A result that arrives after the view detached is dropped, so no dialog or
                    // callback reaches a screen that is gone.
                    if (!isViewAttached()) return@subscribe
                    mvpView?.dismissProgressDialog()
                    logEvent("announcement_deleted")
                    mvpView?.onNoticeDeleted()
                }, { onFailure(it) })
        )
    }

    /** A courseId of -1 edits a batch notice; any other edits that course's notice. */
    fun editNotice(courseId: Int, noticeId: Int, description: String, attachments: ArrayList<Attachment>?) {
        val body = JsonObject()
        body.addProperty("description", description)
        // A null attachment list is sent as an empty JSON array, so the body always has the field.
        body.add("attachments", Gson().toJsonTree(attachments ?: ArrayList<Attachment>()))
        // Only course notices carry courseId; e.g. courseId 12 adds "courseId": 12, while -1
        // leaves the field out.
        if (courseId != -1) body.addProperty("courseId", courseId)
        mvpView?.showProgressDialog()
        compositeDisposable.add(
            dataManager.editNotice(dataManager.getAccessToken(), noticeId, body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    if (!isViewAttached()) return@subscribe
                    mvpView?.dismissProgressDialog()
                    logEvent("announcement_edited")
                    // The view gets the text that was sent, not text read back from the server.
                    mvpView?.onNoticeEdited(description)
                }, { onFailure(it) })
        )
    }

    private fun logEvent(name: String) {
        // With no view there is neither a batch identifier nor a context, so nothing is logged.
        val view = mvpView ?: return
        Analytics.sendEvent(name, hashMapOf("batch" to view.getBatchIdentifier().orEmpty()), view.getAppContext())
    }

    private fun onFailure(throwable: Throwable) {
        if (!isViewAttached()) return
        mvpView?.dismissProgressDialog()
        // The dialog closes and the view gets the message derived from the error, whichever
        // request failed.
        mvpView?.onError(RetrofitException.from(throwable).getErrorMessage())
    }
}
