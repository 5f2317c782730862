/*
 * Robolectric tests for the offline downloads screens. One test goes from the course list, through
 * removing an expired course, to a file list where a tap first downloads a document and a second
 * tap opens it in the PDF viewer. Other tests cover a record whose file is missing and the result
 * both screens set on back. Downloaded records are seeded and read back through dataManager, so
 * each test's outcome shows up in that store.
 */
package co.valmera.app

import android.app.Activity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ui.common.offline.download.OfflineDownloadActivity
import co.valmera.app.ui.common.offline.download.OfflineDownloadFilesActivity
import co.valmera.app.ui.common.pdfview.PdfViewerActivity
import crypto.FileDecryptor
import models.ContentItem
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OfflineDownloadsTest : AppTest() {

    /**
     * Builds a downloaded-content record with fixed defaults; change runs last, so a test can
     * override any default, such as the URL, state or file path.
     */
    private fun item(id: String, courseId: Int, course: String, change: ContentItem.() -> Unit) = ContentItem().apply {
        this.id = id; this.courseId = courseId; courseName = course; name = "Chapter $id"; contentType = "2"; format = "pdf"; change()
    }

    /**
     * Fails with a null error if the row at that position has not been laid out yet.
     */
    private fun row(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun downloadOpensEncryptedAndExpiredCourseGoes() {
        signIn(2)
        dataManager.setDownloadedContent(listOf(
            item("90", 90, "Physics") { url = server.baseUrl() + "files/chapter1.pdf" },
            item("91", 91, "Old maths") { downloadState = 3; expiryDateCourse = System.currentTimeMillis() - 1000 }))
        val courses: OfflineDownloadActivity = launch(OfflineDownloadActivity::class.java)
        val list = courses.findViewById<RecyclerView>(R.id.recycler_view)
        // Row 1 is the expired "Old maths" course, whose expiry is set one second before the test
        // runs.
        row(list, 1).performClick()
        waitUntil { courses.findViewById<TextView>(R.id.snackbar_text)?.text == "This course has expired" }
        // The snackbar's action removes the expired course's record, leaving only "90".
        courses.findViewById<TextView>(R.id.snackbar_action).performClick()
        assertEquals(listOf("90"), dataManager.getDownloadedContent().map { it.id })

        // The list refreshes after the removal, so the test waits for row 0 to be bound again.
        waitUntil { list.findViewHolderForAdapterPosition(0) != null }
        row(list, 0).performClick()
        val files: OfflineDownloadFilesActivity = launch(nextStarted(courses)!!)
        val items = files.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { items.findViewHolderForAdapterPosition(0) != null }
        // a tap on the row of a document not yet downloaded downloads it
        row(items, 0).performClick()
        waitUntil { row(items, 0).findViewById<TextView>(R.id.tv_status).text == "Downloaded" }
        val stored = File(dataManager.getDownloadedContent()[0].filePath!!)
        // The stored file is encrypted: only after FileDecryptor turns it back does it equal the
        // served stub byte for byte.
        assertArrayEquals(File("stubs/files/chapter1.pdf").readBytes(), FileDecryptor.decryptFile(app, stored).readBytes())

        // Once downloaded, the same tap opens the document instead of downloading it again.
        row(items, 0).performClick()
        val viewer = nextStarted(files)!!
        assertEquals(PdfViewerActivity::class.java.name, viewer.component!!.className)
        assertEquals(stored.path, viewer.getStringExtra("PARAM_DOC_FILE"))
        // The viewer is told the file is encrypted, so it must decrypt before showing it.
        assertEquals(1, viewer.getIntExtra("PARAM_IS_ENCRYPTED", 0))
    }

    @Test
    fun missingFileShowsErrorAndItsRecordGoes() {
        signIn(2)
        // The record claims a finished download, but its path points at a file that does not
        // exist.
        dataManager.setDownloadedContent(listOf(item("92", 92, "Biology") { downloadState = 3; filePath = "/gone/cells.pdf" }))
        val files: OfflineDownloadFilesActivity = launch(android.content.Intent(app, OfflineDownloadFilesActivity::class.java)
            .putExtra("PARAM_COURSE_NAME", "Biology"))
        row(files.findViewById(R.id.recycler_view), 0).performClick()
        assertEquals("File missing error", ShadowToast.getTextOfLatestToast())
        // A tap on a record whose file is gone shows a toast and removes the record from the
        // store.
        assertTrue(dataManager.getDownloadedContent().isEmpty())
    }

    @Test
    fun leavingEitherDownloadsScreenTellsItsCallerToRefresh() {
        signIn(2)
        // Both screens are run through the same back-press checks in one loop.
        for (screen in listOf(launch(OfflineDownloadActivity::class.java), launch<Activity>(android.content.Intent(app,
                OfflineDownloadFilesActivity::class.java).putExtra("PARAM_COURSE_NAME", "Biology")))) {
            screen.onBackPressed()
            assertTrue(screen.isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        }
    }
}
