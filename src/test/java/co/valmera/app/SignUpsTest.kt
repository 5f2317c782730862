/*
 * Checks the sign-ups screen opened for batch 11: filtering, adding checked sign-ups to the batch,
 * and the minimum search length. open signs in and waits for the three unfiltered rows. The
 * student count label tracks the list through the filter and the add. The batch's students are
 * read back from the test server's state.
 */
package co.valmera.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ui.tutor.signups.SignUpsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SignUpsTest : AppTest() {

    /** The sign-ups as a batch's students open them, to add some to that batch. */
    private fun open(): SignUpsActivity {
        signIn(1)
        val screen = launch<SignUpsActivity>(Intent(app, SignUpsActivity::class.java)
            .putExtra("PARAM_BATCH_ID", 11).putExtra("PARAM_BATCH_NAME", "Algebra 101"))
        waitUntil { screen.findViewById<RecyclerView>(R.id.rv_sign_ups).adapter!!.itemCount == 3 }
        return screen
    }

    @Test
    fun theNewOnesAreAddedToTheBatch() {
        val screen = open()
        val count = screen.findViewById<TextView>(R.id.tv_student_count)
        assertEquals("Students (3)", count.text.toString())
        screen.findViewById<View>(R.id.btn_filter).performClick()
        // The first radio option narrows the three sign-ups to two.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.radio_btn_one).performClick()
        waitUntil { count.text.toString() == "Students (2)" }

        val list = screen.findViewById<RecyclerView>(R.id.rv_sign_ups)
        // The list is measured and laid out so the row for the filtered data is bound before it is
        // read.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Ishaan Rao", row.findViewById<TextView>(R.id.tv_name).text.toString())
        row.findViewById<CheckBox>(R.id.cb_select).performClick()
        screen.findViewById<View>(R.id.btn_add).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Students added to batch" }
        val students = server.state.getAsJsonArray("batches")[0].asJsonObject.getAsJsonArray("students")
        // Only the checked row's sign-up, id 210, joins the batch; the unchecked one, 211, does
        // not.
        assertTrue(students.any { it.asJsonObject.get("studentId").asInt == 210 })
        assertTrue(students.none { it.asJsonObject.get("studentId").asInt == 211 })
        // An added sign-up drops out of the filtered list, so the count falls from 2 to 1.
        waitUntil { count.text.toString() == "Students (1)" }
    }

    @Test
    fun aSearchOfTwoLettersAsksForThree() {
        val screen = open()
        screen.findViewById<SearchView>(R.id.search_view).setQuery("ab", false)
        // Advances the main looper's clock by 600 ms so work the query posted with a delay runs
        // before the toast is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals("Enter at least 3 chars", ShadowToast.getTextOfLatestToast())
    }
}
