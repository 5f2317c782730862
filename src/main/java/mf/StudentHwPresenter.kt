/*
 * Drives the tutor's review of one student's homework. Each request shows the progress dialog,
 * calls the data manager with the stored access token on the io scheduler, and comes back on the
 * ui scheduler to dismiss the dialog and call the view. Both status methods hit the same update
 * endpoint. They differ in the body sent, and in whether the view hears that the status changed or
 * is asked to close. Every failure goes through onError, so a request that ends, well or badly,
 * always dismisses the dialog.
 */
package mf

import android.webkit.MimeTypeMap
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import permissions.PermissionRequest2
import schedulers.SchedulerProvider

/**
 * Loads one student's homework and saves the status, remarks and remark attachments the tutor
 * gives it.
 */
class StudentHwPresenter<V : StudentHwView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {
    private var batchId: String? = null

    fun setBatchId(batchId: String) {
        this.batchId = batchId
    }

    fun getVoiceMemoSetting() = dataManager.getIsVoiceNotes()

    /** The mime type the file's extension names, or null when it names none. */
    fun getMimeType(path: String?): String? {
        // A null path gives null at once. Lowercasing makes "Notes.PDF" look up "pdf". A path with
        // no extension gives an empty one, which the table doesn't know, so the result is null.
        val extension = MimeTypeMap.getFileExtensionFromUrl(path ?: return null).lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }

    fun getPermissionRequest(permission: String): MutableList<PermissionRequest2> =
        PermissionRequest2.of(permission)?.let { mutableListOf(it) } ?: mutableListOf()

    fun getPermissionArray(permission: String): Array<String> = arrayOf(permission)

    fun fetchStudentHwDetail(homeworkId: Int, studentHwId: Int) {
        mvpView?.showProgressDialog()
        // The subscription is kept in the shared disposable with the presenter's other requests.
        // The view is reached through mvpView?, so a reply after the view is gone calls nothing.
        compositeDisposable.add(
            dataManager.fetchStudentHomework(dataManager.getAccessToken(), homeworkId, studentHwId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    mvpView?.dismissProgressDialog()
                    // data may be null, which is why the view takes a nullable detail.
                    mvpView?.onStudentHwDetailLoaded(response.data)
                }, { onError(it) })
        )
    }

    /** body: sendSMS, remarks, status and remarkAttachments [{id?, attachment, filename}]. */
    fun submitStudentHwStatus(homeworkId: Int, studentHwId: Int, body: JsonObject) {
        mvpView?.showProgressDialog()
        // The body goes to the server as given; the caller builds it in the shape the doc comment
        // shows.
        compositeDisposable.add(
            dataManager.updateStudentHomeworkStatus(dataManager.getAccessToken(), homeworkId, studentHwId, body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.dismissProgressDialog()
                    mvpView?.onStatusUpdated()
                }, { onError(it) })
        )
    }

    /** Marks a pending homework as submitted (handed in away from the app), then closes. */
    fun saveStatus(homeworkId: Int, studentHwId: Int) {
        val body = JsonObject()
        body.addProperty("status", "submitted")
        mvpView?.showProgressDialog()
        // Same request as submitStudentHwStatus, but the body carries only the status, and success
        // closes the screen instead of reporting the update.
        compositeDisposable.add(
            dataManager.updateStudentHomeworkStatus(dataManager.getAccessToken(), homeworkId, studentHwId, body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.dismissProgressDialog()
                    mvpView?.onCloseRequested()
                }, { onError(it) })
        )
    }

    /**
     * Shared failure path: RetrofitException.from turns any throwable into one whose
     * getErrorMessage the view shows, after the dialog is dismissed.
     */
    private fun onError(throwable: Throwable) {
        mvpView?.dismissProgressDialog()
        mvpView?.onError(RetrofitException.from(throwable).getErrorMessage())
    }
}
