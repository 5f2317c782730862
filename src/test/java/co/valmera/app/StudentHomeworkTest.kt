/*
 * Covers a student's homework flow end to end. A deeplink intent opens the batch on its homework
 * tab, and a tap on the one pending row opens the homework detail. A document chosen through the
 * attach sheet and the system picker becomes an answer, and submitting it changes the server's
 * record. submission reads the server's stored homework submissions under its lock. A second test
 * gives the detail screen a batch id but no homework id and expects it to close with a toast.
 */
package co.valmera.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.student.batchdetails.StudentBatchDetailsActivity
import co.valmera.app.ui.student.batchdetails.homework.StudentHomeworkDetailActivity
import mj.DeeplinkHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StudentHomeworkTest : AppTest() {

    /**
     * Locks on server because the app's requests may update its state on another thread. first
     * throws NoSuchElementException if no submission has the given id.
     */
    private fun submission(id: Int) = synchronized(server) {
        server.array("homeworkSubmissions").map { it.asJsonObject }.first { it.get("id").asInt == id }
    }

    @Test
    fun studentSubmitsADocumentForTheirHomework() {
        signIn(4)
        // the batch as the deeplink route opens it for a student, on its homework tab
        val batch = launch<StudentBatchDetailsActivity>(DeeplinkHandler.getDeeplinkIntent(app, DeeplinkModel().apply {
            screen = "SCREEN_BATCH_DETAILS"
            paramOne = "ABC123"
            paramTwo = "HomeworkFragment"
        }))
        val pager = batch.findViewById<ViewPager>(R.id.view_pager)!!
        // The deeplink selects the homework tab, index 4 in this pager, only once the adapter
        // exists, so the test waits for both.
        waitUntil { pager.adapter != null && pager.currentItem == 4 }
        val rows = (pager.adapter as adapters.BatchDetailsPagerAdapter).getItem(4).requireView().findViewById<LinearLayout>(R.id.layout_items)
        waitUntil { rows.childCount == 1 }
        // Each row is a single TextView that joins the topic and the status with a middle dot.
        assertEquals("Quadratic equations · pending", (rows.getChildAt(0) as TextView).text.toString())
        rows.getChildAt(0).performClick()

        // The row's click starts the detail screen from the batch activity; the test launches that
        // recorded intent itself.
        val detail = launch<StudentHomeworkDetailActivity>(shadowOf(batch).nextStartedActivity)
        waitUntil { detail.findViewById<TextView>(R.id.tv_topic)!!.text.isNotEmpty() }
        assertEquals("Quadratic equations", detail.findViewById<TextView>(R.id.tv_topic)!!.text.toString())
        assertEquals("01 Jan 2100", detail.findViewById<TextView>(R.id.tv_submission_date)!!.text.toString())
        val attachments = detail.findViewById<RecyclerView>(R.id.rv_attachments)!!
        waitUntil { attachments.findViewHolderForAdapterPosition(0) != null }
        assertEquals("worksheet.pdf", attachments.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_file_name).text.toString())

        // the student adds a document through the attach sheet and the system's document picker
        detail.findViewById<View>(R.id.ll_add_attachment)!!.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ll_doc)!!.performClick()
        // A 2048-byte file in the app cache serves as the picked document; its name is what the
        // server must later record.
        val file = File(app.cacheDir, "answer.pdf").apply { writeBytes(ByteArray(2048) { 'a'.code.toByte() }) }
        // The document picker is started for a result, so its request is read back and answered
        // with the file's URI as data.
        val picker = shadowOf(detail).nextStartedActivityForResult
        shadowOf(detail).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The answer list reaches one item once the app has taken the returned URI.
        waitUntil { detail.findViewById<RecyclerView>(R.id.rv_answers)!!.adapter!!.itemCount == 1 }

        detail.findViewById<View>(R.id.b_submit)!!.performClick()
        // The test waits for the status of server submission 32 to flip, not for any change on
        // screen.
        waitUntil { submission(32).get("status").asString == "submitted" }
        val answers = submission(32).getAsJsonArray("answers")
        assertEquals(1, answers.size())
        assertEquals("answer.pdf", answers[0].asJsonObject.get("fileName").asString)
        // The stored URL must point under the uploads path, which shows the file was uploaded
        // before it was listed.
        assertTrue(answers[0].asJsonObject.get("url").asString.contains("/uploads/"))
    }

    @Test
    fun missingHomeworkIdShowsAnError() {
        signIn(4)
        // A batch id alone is not enough: without a homework id the screen finishes as soon as it
        // is launched.
        val detail = launch<StudentHomeworkDetailActivity>(Intent(app, StudentHomeworkDetailActivity::class.java).putExtra("PARAM_BATCH_ID", 11))
        assertTrue(detail.isFinishing)
        assertEquals("Error loading homework, try again", ShadowToast.getTextOfLatestToast())
    }
}
