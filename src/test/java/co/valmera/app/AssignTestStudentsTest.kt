/*
 * Runs the tutor's screen for assigning a test to a batch's students. Each test signs in as user 1
 * and launches the screen. It then reads either the result intent, a snackbar or a toast. Choosing
 * everyone and then unticking one student is reported as an all-selected flag plus a list of
 * excluded ids, not as a list of chosen ids.
 */
package co.valmera.app

import android.app.Activity
import android.content.Intent
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ui.tutor.createtest.assignTest.AssignTestToStudentsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AssignTestStudentsTest : AppTest() {

    /**
     * Waits until exactly the two served students are in the adapter. It then measures and lays
     * out the list in a 1000-pixel box so that rows are bound to view holders before a test looks
     * one up.
     */
    private fun open(): AssignTestToStudentsActivity {
        signIn(1)
        val screen = launch<AssignTestToStudentsActivity>(Intent(app, AssignTestToStudentsActivity::class.java)
            .putExtra("PARAM_BATCH_CODE", "ABC123"))
        val list = screen.findViewById<RecyclerView>(R.id.rv_students)
        waitUntil { list.adapter!!.itemCount == 2 }
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        return screen
    }

    @Test
    fun selectAllThenUntickOneReturnsAllWithTheExclusion() {
        val screen = open()
        val list = screen.findViewById<RecyclerView>(R.id.rv_students)
        screen.findViewById<TextView>(R.id.tv_select_all).performClick()
        // Laid out again after select all so the rebound rows show their ticked state before
        // Asha's checkbox at position 1 is fetched.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        assertEquals("UNSELECT ALL", screen.findViewById<TextView>(R.id.tv_select_all).text.toString())
        val asha = list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<CheckBox>(R.id.cb_student)
        assertEquals("Asha Verma", asha.text.toString())
        asha.performClick()
        screen.findViewById<TextView>(R.id.btn_done).performClick()

        val shadow = shadowOf(screen)
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        // An all-selected result comes as 1 plus exclusions: unticking Asha leaves her id 202 as
        // the only excluded id. Ravi, still ticked, is named first selected.
        assertEquals(1, shadow.resultIntent.getIntExtra("PARAM_IS_ALL_SELECTED", -1))
        assertEquals(arrayListOf(202), shadow.resultIntent.getIntegerArrayListExtra("PARAM_UNSELECTED_IDS"))
        assertEquals("Ravi Kumar", shadow.resultIntent.getStringExtra("FIRST_SELECTED_STUDENT"))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun doneWithNoneSelectedAsksForAStudent() {
        val screen = open()
        screen.findViewById<TextView>(R.id.btn_done).performClick()
        // The snackbar view appears only after the click is handled, so the test waits for it; the
        // screen must stay open.
        waitUntil { screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        assertEquals("Please select student", screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        assertTrue(!screen.isFinishing)
    }

    @Test
    fun noBatchCodeShowsAnErrorAndCloses() {
        signIn(1)
        // Launched with no PARAM_BATCH_CODE extra, the screen shows a toast and finishes at once.
        val screen = launch<AssignTestToStudentsActivity>(AssignTestToStudentsActivity::class.java)
        assertEquals("Error in fetching students", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }
}
