/*
 * Drives the tutor's homework screens in Robolectric against the test server, signed in as user 1,
 * and checks what reaches the server's state and what the screens show. Each test launches the
 * detail screen for homework 21 of batch 11 from one shared intent and waits on the screen's views
 * rather than on fixed delays. It then follows a student into the review screen, filters and edits
 * the list, forces a load error through a server route, or drops an extra to see the screens
 * close. Submissions are read while holding the server object's monitor, the same monitor a test
 * holds when it changes a submission behind the screen's back.
 */
package co.valmera.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ui.tutor.batchdetails.homework.createupdate.update.EditHomeworkActivity
import co.valmera.app.ui.tutor.batchdetails.homework.detail.HomeworkDetailActivity
import co.valmera.app.ui.tutor.batchdetails.homework.studenthw.StudentHwActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.StandInServer

@RunWith(RobolectricTestRunner::class)
class HomeworkReviewTest : AppTest() {

    /**
     * These are the three extras the detail screen reads; a test that needs one of them gone
     * removes it from this intent instead of building another.
     */
    private fun homeworkIntent() = Intent(app, HomeworkDetailActivity::class.java)
        .putExtra("PARAM_HOMEWORK_ID", 21).putExtra("PARAM_BATCH_CODE", "ABC123").putExtra("PARAM_BATCH_ID", 11)

    /**
     * Finds a submission in the server's state by id, holding the server's monitor; first throws
     * when no submission has that id, so a missing record fails the test instead of passing
     * unnoticed.
     */
    private fun submission(id: Int) = synchronized(server) {
        server.array("homeworkSubmissions").map { it.asJsonObject }.first { it.get("id").asInt == id }
    }

    @Test
    fun tutorApprovesAStudentsHomeworkWithARemark() {
        signIn(1)
        val detail = launch<HomeworkDetailActivity>(homeworkIntent())
        val students = detail.findViewById<RecyclerView>(R.id.rv_students)!!
        // Waiting for the holder at position 1 means both student rows are bound, so the click on
        // position 0 lands on a laid-out row.
        waitUntil { students.findViewHolderForAdapterPosition(1) != null }
        assertEquals("Quadratic equations", detail.findViewById<TextView>(R.id.tv_topic)!!.text.toString())
        students.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        // The click only records the intent it started; launching that intent builds the review
        // screen the click would have opened.
        val review = launch<StudentHwActivity>(nextStarted(detail)!!)
        waitUntil { review.findViewById<View>(R.id.ll_content)!!.visibility == View.VISIBLE }
        assertEquals("Ravi Kumar", review.findViewById<TextView>(R.id.tv_student_name)!!.text.toString())
        review.findViewById<View>(R.id.tv_approved)!!.performClick()
        review.findViewById<EditText>(R.id.et_remarks)!!.setText("Good")
        review.findViewById<View>(R.id.btn_submit)!!.performClick()

        // The save is asynchronous, so the test polls the server's record instead of the screen,
        // then checks that the remark went along with the status.
        waitUntil { submission(31).get("status").asString == "approved" }
        assertEquals("Good", submission(31).get("tutorRemarks").asString)
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_title) != null }
        assertEquals("Assignment status saved",
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_title)!!.text.toString())
    }

    @Test
    fun aStatusNoStudentHasEmptiesTheListAndItsCountAndHoldsAfterAnEdit() {
        signIn(1)
        val detail = launch<HomeworkDetailActivity>(homeworkIntent())
        val students = detail.findViewById<RecyclerView>(R.id.rv_students)!!
        // Both rows and the topic must be in before filtering; otherwise the filter could run on
        // an empty list, and the zero count below would prove nothing.
        waitUntil { students.adapter!!.itemCount == 2 && detail.findViewById<TextView>(R.id.tv_topic)!!.text.isNotEmpty() }
        detail.findViewById<View>(R.id.tvFilter)!!.performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val approved = sheet.findViewById<RecyclerView>(R.id.rv_filters)
        // The sheet's list is never laid out in a test window, so measuring and laying it out by
        // hand creates the view holder that position 2 is read from.
        approved.measure(0, 0)
        approved.layout(0, 0, 1000, 1000)
        // Position 2 picks a status that neither submission has at this point, as the zero count
        // below shows.
        approved.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        sheet.findViewById<View>(R.id.btn_apply).performClick()
        waitUntil { students.adapter!!.itemCount == 0 }
        assertEquals("Students (0)", detail.findViewById<TextView>(R.id.tv_students_count)!!.text.toString())
        // a student's work is approved meanwhile; the edit screen comes back with a change
        synchronized(server) { submission(31).addProperty("status", "approved") }
        shadowOf(detail).clickMenuItem(R.id.option_edit)
        // The edit screen itself never runs: handing the detail screen RESULT_OK for the intent it
        // started makes it reload, and the reload keeps the chosen filter, so only the
        // now-approved submission 31 is listed.
        shadowOf(detail).receiveResult(nextStarted(detail)!!, Activity.RESULT_OK, null)
        waitUntil { students.adapter!!.itemCount != 0 }
        assertEquals("Students (1)", detail.findViewById<TextView>(R.id.tv_students_count)!!.text.toString())
    }

    @Test
    fun aHomeworkThatFailedToLoadCanStillBeFilteredEditedAndDeleted() {
        signIn(1)
        // Every GET of a homework now answers 500 with this message, whatever id fills the {} in
        // the route.
        server.route("GET homework/{}") { StandInServer.error(500, "Homework unavailable") }
        val detail = launch<HomeworkDetailActivity>(homeworkIntent())
        // The snackbar shows the server's message word for word, which tells the test the load
        // failed before it tries the menu.
        waitUntil { detail.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text == "Homework unavailable" }
        detail.findViewById<View>(R.id.tvFilter)!!.performClick()
        // The filter, delete and edit options still work with no homework loaded: delete opens its
        // confirmation dialog and edit starts the edit screen.
        shadowOf(detail).clickMenuItem(R.id.option_delete)
        assertEquals("Delete assignment", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_title)!!.text.toString())
        shadowOf(detail).clickMenuItem(R.id.option_edit)
        assertEquals(EditHomeworkActivity::class.java.name, nextStarted(detail)!!.component!!.className)
    }

    @Test
    fun missingHomeworkIdClosesWithAnError() {
        signIn(1)
        // Without the homework id, the detail screen finishes during creation and shows a toast.
        val detail = launch<HomeworkDetailActivity>(homeworkIntent().apply { removeExtra("PARAM_HOMEWORK_ID") })
        assertTrue(detail.isFinishing)
        assertEquals("Error loading homework, try again", ShadowToast.getTextOfLatestToast())
        // The review screen gets a batch and a submission but no homework id, so it closes without
        // a request, and the submission's path is never asked for.
        val review = launch<StudentHwActivity>(Intent(app, StudentHwActivity::class.java)
            .putExtra("PARAM_BATCH_ID", 11).putExtra("PARAM_STUDENT_HW_ID", 31))
        assertTrue(review.isFinishing)
        assertEquals(0, requests("homework/21/students/31"))
    }
}
