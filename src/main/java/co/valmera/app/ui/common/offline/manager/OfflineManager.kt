/*
 * Downloads one content item at a time on a background thread, writing it straight into an
 * encrypted file, and keeps the item's record in the data manager's downloaded-content list. Every
 * change goes through update, which rewrites that list under a lock and posts a socket event to
 * the main thread. The record's downloadState is 0 when queued and 2 when the worker starts. It
 * then becomes 3, with the file path, on success, or 1 after a failure.
 */
package co.valmera.app.ui.common.offline.manager

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentManager
import androidx.media3.exoplayer.RenderersFactory
import co.valmera.app.RxBus
import co.valmera.app.data.model.chatV2.events.DownloadSocketEvent
import co.valmera.app.data.model.chatV2.events.DownloadUpdateSocketEvent
import crypto.FileDecryptor
import data.DataManager
import models.ContentItem
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Downloads course content for offline use. Each file is stored encrypted, as crypto.FileDecryptor
 * reads it, under the app's files; its record (state, path) is kept by the data manager, and each
 * change of state is sent on the socket event bus.
 */
class OfflineManager(
    private val context: Context,
    private val dataManager: DataManager,
    private val eventBus: RxBus
) {
    /** A screen that lists downloads and reloads them when they change. */
    interface Listener {
        fun fetchDownloads()
    }

    /**
     * There is one worker thread, so downloads run one after another in the order they were
     * requested.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Downloads the item at uri into an encrypted file named by its id and extension. The fragment
     * manager, renderers factory and quality flag serve choosing a quality of an adaptive stream; a
     * stream's file is fetched as it is served.
     */
    fun startDownload(
        fragmentManager: FragmentManager,
        title: String?,
        uri: Uri,
        extension: String,
        renderersFactory: RenderersFactory,
        askQuality: Boolean,
        courseId: Int,
        contentId: String?,
        subCourseId: Int,
        contentType: Int
    ) {
        // Without a content id nothing is recorded or fetched.
        val id = contentId ?: return
        update(id) {
            // A name already on the record is kept; the title only fills an empty one.
            name = name ?: title
            url = uri.toString()
            this.courseId = courseId
            this.subCourseId = subCourseId
            this.contentType = contentType.toString()
            downloadState = 0
        }
        executor.execute {
            update(id) { downloadState = 2 }
            // For example, id 42 with extension .mp4 is stored as offline/42.mp4 under filesDir;
            // mkdirs creates the folder on first use.
            val file = File(File(context.filesDir, "offline").apply { mkdirs() }, id + extension)
            try {
                val connection = URL(uri.toString()).openConnection() as HttpURLConnection
                try {
                    // HttpURLConnection throws here on an error status, so a refused request
                    // reaches the catch just like a failed write.
                    connection.inputStream.use { FileDecryptor.encryptTo(context, it, file) }
                } finally {
                    connection.disconnect()
                }
                update(id, finished = true) {
                    filePath = file.absolutePath
                    isEncrypted = 1
                    downloadState = 3
                    downloadedAt = System.currentTimeMillis()
                }
            } catch (e: Exception) {
                // Any partly written file is removed, so no broken file is left under the item's
                // name.
                file.delete()
                update(id) { downloadState = 1 }
            }
        }
    }

    /**
     * Changes the record of the item (adding it when new) and tells the lists its state; a finished
     * download has the lists read again, so its row has the file as soon as it shows downloaded.
     */
    private fun update(id: String, finished: Boolean = false, change: ContentItem.() -> Unit) {
        // The whole list is read, changed and written back under one lock, so the caller's first
        // update and the worker's later ones cannot drop each other's changes.
        val state = synchronized(dataManager) {
            val list = ArrayList(dataManager.getDownloadedContent())
            val item = list.firstOrNull { it.id == id } ?: ContentItem().also { it.id = id; list.add(it) }
            item.change()
            dataManager.setDownloadedContent(list)
            item.downloadState
        }
        // Posting moves the bus send to the main thread, whichever thread called update. The state
        // was read inside the lock, so the event carries the value just written.
        mainHandler.post { eventBus.send(if (finished) DownloadUpdateSocketEvent() else DownloadSocketEvent(id, state)) }
    }
}
