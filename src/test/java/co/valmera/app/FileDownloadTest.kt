package co.valmera.app

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.testing.WorkManagerTestInitHelper
import co.valmera.app.ui.common.videostore.batchdetail.FileDownloadWorker
import mj.MediaSaver
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class FileDownloadTest : AppTest() {

    @Before
    fun startWorkManager() {
        // Robolectric runs no initializer provider: the test work manager runs the work, on a thread of its own
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
    }

    private fun notification() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .allNotifications.lastOrNull()?.extras?.getString(NotificationCompat.EXTRA_TITLE)

    /** A connected network, as the work asks for, once the work is enqueued (that happens on another thread). */
    private fun connect(workManager: androidx.work.WorkManager, id: java.util.UUID) {
        waitUntil { workManager.getWorkInfoById(id).get() != null }
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
    }

    private fun download(url: String, name: String): WorkInfo.State {
        val (workManager, request) = FileDownloadWorker.enqueue(app, url, name)
        connect(workManager, request.id)
        val state = { workManager.getWorkInfoById(request.id).get()!!.state }
        waitUntil { state().isFinished }
        return state()
    }

    @Test
    fun fileOnTheServerIsDownloaded() {
        val (workManager, request) = FileDownloadWorker.enqueue(app, server.baseUrl() + "files/chapter1.pdf", "chapter1.pdf")
        connect(workManager, request.id)
        // the work starts on the main thread and the download answers there: one task at a time, the
        // progress notification is seen before the download's answer runs
        val looper = shadowOf(android.os.Looper.getMainLooper())
        val end = System.currentTimeMillis() + 20_000
        while (notification() == null && System.currentTimeMillis() < end) {
            if (looper.isIdle) Thread.sleep(20) else looper.runOneTask()
        }
        assertEquals(app.getString(R.string.downloading_file), notification())
        assertEquals(true, shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .allNotifications.last().extras.getBoolean(NotificationCompat.EXTRA_PROGRESS_INDETERMINATE))

        waitUntil { workManager.getWorkInfoById(request.id).get()!!.state.isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(request.id).get()!!.state)
        assertEquals(app.getString(R.string.downloaded_successfully), notification())
        assertArrayEquals(File("stubs/files/chapter1.pdf").readBytes(), MediaSaver.getFile(app, "chapter1.pdf")!!.readBytes())
        // a tap on the notification hands a viewer the file through the app's provider, which it may read
        val tap = shadowOf(shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .allNotifications.last().contentIntent).savedIntent
        assertEquals("content", tap.data!!.scheme)
        assertArrayEquals(File("stubs/files/chapter1.pdf").readBytes(), app.contentResolver.openInputStream(tap.data!!)!!.readBytes())
    }

    @Test
    fun invalidUrlFailsWithoutHanging() {
        assertEquals(WorkInfo.State.FAILED, download("not a url", "bad.pdf"))
        assertEquals(app.getString(R.string.download_failed), notification())
        assertEquals(WorkInfo.State.FAILED, download("", "empty.pdf"))
    }
}
