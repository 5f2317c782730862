/*
 * Study-material folder presenter whose server calls all go through call. call subscribes on io,
 * answers on ui, and on any error hides progress and passes the throwable's message to onError.
 * The success paths differ: adding hides progress and reloads, removing reloads, and deleting
 * finishes the screen.
 */
package mvp

import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonObject
import config.AppConfig
import data.DataManager
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import java.util.UUID

/**
 * A study-material folder on the server: its files, a file uploaded to the folder's upload url and
 * then attached, a file removed, the folder deleted. Only tutors acting for themselves change it.
 */
class FolderDetailPresenter<V : FolderDetailView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {
    /**
     * Used only to build the upload url; the other methods take the folder id as an argument. Call
     * setFolderId before getUploadUrl, and keep the url for the whole upload, since each call
     * draws a new UUID.
     */
    private var folderId = 0

    fun setFolderId(folderId: Int) {
        this.folderId = folderId
    }

    fun canManageFolder() = isTutor()

    /** A caretaker looks after a tutor's account but does not change its study material. */
    fun hasManagePermission() = !dataManager.isCaretaker()

    fun buildPermissionRequests(vararg permissions: String) = getPermissionRequests(*permissions)

    /** Where this folder takes a new file: a fresh name under the folder's files. */
    fun getUploadUrl() = AppConfig.baseUrl + "free-resources/folders/$folderId/files/" + UUID.randomUUID()

    fun fetchFolderDetail(folderId: Int) {
        // A response without data shows nothing and leaves any progress as it was.
        call(dataManager.fetchFolderDetail(dataManager.getAccessToken(), folderId)) { model ->
            model.data?.let { mvpView?.showFolderDetail(it) }
        }
    }

    fun addAttachment(folderId: Int, attachment: Attachment) {
        // Only the attachment's fileName, url and format are sent.
        val body = JsonObject().apply {
            addProperty("fileName", attachment.fileName)
            addProperty("url", attachment.url)
            addProperty("format", attachment.format)
        }
        call(dataManager.addFolderAttachment(dataManager.getAccessToken(), folderId, body)) {
            mvpView?.hideProgress3()
            mvpView?.reloadFolderDetail()
        }
    }

    fun removeAttachment(folderId: Int, attachment: Attachment) {
        call(dataManager.removeFolderAttachment(dataManager.getAccessToken(), folderId, attachment.id)) {
            mvpView?.reloadFolderDetail()
        }
    }

    fun deleteFolder(folderId: Int) {
        call(dataManager.deleteFolder(dataManager.getAccessToken(), folderId)) { mvpView?.finishWithResult() }
    }

    private fun <T : Any> call(request: Observable<T>, onSuccess: (T) -> Unit) {
        compositeDisposable.add(
            request.subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(onSuccess) {
                    // Unlike the other presenters, this shows the raw throwable message rather
                    // than a RetrofitException message.
                    mvpView?.hideProgress3()
                    mvpView?.onError(it.message)
                }
        )
    }
}
