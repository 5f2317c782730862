/*
 * Every request here follows the same path. It shows the progress dialog, runs on the io
 * scheduler, delivers on the ui scheduler, and is added to compositeDisposable so it is cleared
 * along with it. Submit and resubmit share body and send and differ only in the endpoint and the
 * deletedIds list. Failures pass through onError, which turns the throwable into a message with
 * RetrofitException. A failed submission also re-enables the submit button.
 */
package homework

import android.webkit.MimeTypeMap
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import permissions.PermissionRequest2
import schedulers.SchedulerProvider
import utils.AppConstants

/**
 * A student's homework: its detail with the student's answers, and the submission of the answers
 * once their files are uploaded. A parent only reads it.
 */
class HomeworkDetailPresenter<V : HomeworkDetailView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /**
     * This is true only when the stored user type equals the PARENT code.
     */
    fun isParent() = dataManager.getUserType() == AppConstants.UserType2.PARENT.value

    fun getVoiceMemoSetting() = dataManager.getIsVoiceNotes()

    /** What an upload needs: the session that may send files. */
    fun getUploadConfig(): DataManager = dataManager

    /**
     * A null result from PermissionRequest2.of gives an empty list, so callers never receive null.
     */
    fun getPermissions(permission: String): MutableList<PermissionRequest2> =
        PermissionRequest2.of(permission)?.let { mutableListOf(it) } ?: mutableListOf()

    /** The mime type the file's extension names, or null when it names none. */
    fun getFileType(path: String?): String? {
        // A null path returns null at once. The extension is lowercased before lookup, so
        // "Scan.PDF" is looked up as "pdf".
        val extension = MimeTypeMap.getFileExtensionFromUrl(path ?: return null).lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }

    fun fetchHomeworkDetail(homeworkId: Int) {
        // The dialog shown here is dismissed on both outcomes: on success below, and on failure
        // inside onError.
        mvpView?.showProgressDialog()
        compositeDisposable.add(
            dataManager.fetchStudentHomeworkDetail(dataManager.getAccessToken(), homeworkId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    mvpView?.dismissProgressDialog()
                    // A response without data still dismisses the dialog, but the view is shown
                    // nothing.
                    response.data?.let { mvpView?.showHomeworkDetail(it) }
                }, { onError(it) })
        )
    }

    /**
     * A first submission has no deletedIds key, and send gets false so showSubmitResult reports a
     * first submission.
     */
    fun submitHomework(homeworkId: Int, attachments: ArrayList<Attachment>) =
        send(dataManager.submitHomework(dataManager.getAccessToken(), homeworkId, body(attachments, null)), false)

    /**
     * A resubmission always sends deletedIds, as an empty array when nothing was removed.
     */
    fun resubmitHomework(homeworkId: Int, attachments: ArrayList<Attachment>, deleted: ArrayList<Attachment>) =
        send(dataManager.resubmitHomework(dataManager.getAccessToken(), homeworkId, body(attachments, deleted)), true)

    /** attachments [{url, fileName}], and on a resubmission the ids of the answers removed. */
    private fun body(attachments: ArrayList<Attachment>, deleted: ArrayList<Attachment>?) = JsonObject().apply {
        add("attachments", JsonArray().apply {
            attachments.forEach { attachment ->
                add(JsonObject().apply {
                    addProperty("url", attachment.url)
                    addProperty("fileName", attachment.fileName)
                })
            }
        })
        // A null list omits the key. An empty list gives "deletedIds": [].
        deleted?.let { add("deletedIds", JsonArray().apply { it.forEach { answer -> add(answer.id) } }) }
    }

    /**
     * The request is typed Observable<*> because the response body is never read. Success is
     * reported only through showSubmitResult.
     */
    private fun send(request: Observable<*>, isResubmission: Boolean) {
        mvpView?.showProgressDialog()
        compositeDisposable.add(
            request.subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.dismissProgressDialog()
                    mvpView?.showSubmitResult(isResubmission)
                }, {
                    // Only on failure is the submit button re-enabled, so the student can try
                    // again with the same attachments.
                    onError(it)
                    mvpView?.enableSubmitButton()
                })
        )
    }

    private fun onError(throwable: Throwable) {
        mvpView?.dismissProgressDialog()
        // The dialog is dismissed even when none is showing, so every failure path can end here.
        mvpView?.onError(RetrofitException.from(throwable).getErrorMessage())
    }
}
