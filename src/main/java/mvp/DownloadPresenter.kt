/*
 * Offline downloads presenter over the data manager's list of ContentItem records. Reads filter or
 * group that list and hand it to the view at once. Every change copies the list, edits the copy
 * and writes it back whole. It does this while holding the dataManager lock, so removeDownload,
 * onCourseExpired and syncLicense do not interleave their read and write. Only the watch-record
 * sync runs on the io scheduler.
 */
package mvp

import android.content.Intent
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.common.jwplayer.updatesubscriberservice.SubscriberUpdateService
import co.valmera.app.ui.common.offline.manager.OfflineManager
import data.DataManager
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import models.ContentItem
import models.ContentSection
import schedulers.SchedulerProvider
import java.io.File

/**
 * The device's downloads by course: lists them from the data manager's records, removes a record
 * with its file, and syncs the offline watch records when the server is reached again.
 */
class DownloadPresenter<V : OfflineDownloadView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {
    /**
     * Counts syncLicense calls in the current batch; it goes back to 0 when the batch total is
     * reached.
     */
    private var licencesSynced = 0

    /** The courses that have downloaded items, each with its count of downloaded items. */
    fun fetchCourses() {
        // groupBy keeps the order in which courses first appear, and each course takes its name
        // from its first record. Only states 3 and 4 count: a course whose items are in states 3,
        // 4 and 2 shows 2. A course whose items are all queued still appears, with 0.
        val groups = dataManager.getDownloadedContent().groupBy { it.courseId }.map { (courseId, items) ->
            ContentSection(courseId, items.first().courseName, items.count { it.downloadState == 3 || it.downloadState == 4 })
        }
        mvpView?.onContentGroupsLoaded(ArrayList(groups))
    }

    fun openCourse(courseId: Int, courseName: String?) {
        mvpView?.onItemsUpdated(ArrayList(dataManager.getDownloadedContent().filter { it.courseId == courseId }), courseName)
    }

    /** The items of the course by that name, or every item without a name. */
    fun fetchDownloads(courseName: String?) {
        mvpView?.showFetchedItems(ArrayList(dataManager.getDownloadedContent().filter { courseName == null || it.courseName == courseName }))
    }

    /** Drops the item's record and its file, then lists the course again. */
    fun removeDownload(contentId: String?, courseName: String?) {
        synchronized(dataManager) {
            val list = ArrayList(dataManager.getDownloadedContent())
            // Files are deleted before the records, while their paths are still known. An item
            // without a path only loses its record. A null contentId matches no record, because id
            // is never null.
            list.filter { it.id == contentId }.forEach { item -> item.filePath?.let { File(it).delete() } }
            list.removeAll { it.id == contentId }
            dataManager.setDownloadedContent(list)
        }
        // Runs outside the lock and rereads the list that was just written.
        fetchDownloads(courseName)
    }

    /** An expired course's downloads can no longer be used: its files and records go. */
    fun onCourseExpired(courseId: Int) {
        synchronized(dataManager) {
            val list = ArrayList(dataManager.getDownloadedContent())
            list.filter { it.courseId == courseId }.forEach { item -> item.filePath?.let { File(it).delete() } }
            list.removeAll { it.courseId == courseId }
            dataManager.setDownloadedContent(list)
        }
        // The course list is rebuilt because the whole course left the list.
        fetchCourses()
    }

    /**
     * Sends the watch records kept offline; once the server takes them the sync time restarts and
     * the downloads show again. The manager's downloads are kept as they are.
     */
    fun retryOfflineSync(manager: OfflineManager?, connectionTimeout: Boolean) {
        mvpView?.showProgressDialog()
        // blockingFirst waits for the stored watch records inside fromCallable, so the wait
        // happens on the io thread, not the ui thread.
        compositeDisposable.add(
            Observable.fromCallable { dataManager.syncOfflineContent(dataManager.getOfflineContentList().blockingFirst()) }
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ synced ->
                    mvpView?.dismissProgressDialog()
                    if (synced) {
                        // The sync time moves only when the server accepted the records. A false
                        // answer and an error both leave it unchanged and show the same snackbar.
                        dataManager.setLastSyncTime(System.currentTimeMillis())
                        mvpView?.onEmptyState2()
                    } else {
                        mvpView?.showSnackbarRes(co.valmera.app.R.string.network_connection_failed)
                    }
                }, {
                    mvpView?.dismissProgressDialog()
                    mvpView?.showSnackbarRes(co.valmera.app.R.string.network_connection_failed)
                })
        )
    }

    /** Counts a play of a downloaded item towards its offline views on the server. */
    fun updateOfflineView(content: ContentItem) {
        // Nothing starts when no view, and so no Context, is attached.
        val context = mvpView?.getAppContext() ?: return
        context.startService(Intent(context, SubscriberUpdateService::class.java)
            .putExtra("PARAM_TYPE", 5)
            .putExtra("PARAM_ID", content.id)
            .putExtra("PARAM_OFFLINE_VIEW", 1))
    }

    /**
     * Marks a downloaded DRM video's licence as renewed: the player takes the licence from its
     * licence server when it plays. Once all total items are done the list reloads.
     */
    fun syncLicense(contentId: String, uri: String, total: Int) {
        synchronized(dataManager) {
            val list = ArrayList(dataManager.getDownloadedContent())
            // Matches on both id and url. State 3 is the plain downloaded state that fetchCourses
            // counts.
            list.filter { it.id == contentId && it.url == uri }.forEach { it.downloadState = 3 }
            dataManager.setDownloadedContent(list)
        }
        // With total 3, the third call brings the count to 3, resets it and asks the view to fetch
        // again.
        if (++licencesSynced >= total) {
            licencesSynced = 0
            mvpView?.retryFetch()
        }
    }
}
