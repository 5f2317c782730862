/*
 * Opens the store test stats screen with a course, a batch test, a content id, a test name and an
 * attempt count, and checks the first-attempt and last-attempt figures the server returns. The
 * text extension reads a TextView's text by id. The second test drops the content id and expects
 * the screen to report an error and close.
 */
package co.valmera.app

import android.content.Intent
import android.view.View
import android.widget.TextView
import co.valmera.app.ui.common.videostore.teststats.StoreTestStatsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TestStatsTest : AppTest() {

    /**
     * The batch test id goes in as a string, while the course and content ids are ints.
     */
    private fun statsIntent() = Intent(app, StoreTestStatsActivity::class.java)
        .putExtra("PARAM_COURSE_ID", 705).putExtra("PARAM_BATCH_TEST_ID", "703").putExtra("PARAM_CONTENT_ID", 704)
        .putExtra("PARAM_TEST_NAME", "Algebra mock").putExtra("PARAM_NO_OF_ATTEMPTS", 2)

    private fun StoreTestStatsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun firstAndLastAttemptShowMarksRankChangeAndAttemptsLeft() {
        signIn(2)
        val screen = launch<StoreTestStatsActivity>(statsIntent())
        waitUntil { screen.text(R.id.tv_first_attempt_marks).isNotEmpty() }
        assertEquals("12.50", screen.text(R.id.tv_first_attempt_marks))
        // Max marks are shown with a leading space and a slash, so they sit after the marks text.
        assertEquals(" /50.00", screen.text(R.id.tv_first_attempt_max_marks))
        assertEquals("3", screen.text(R.id.tv_first_attempt_rank))
        assertEquals("7", screen.text(R.id.tv_last_attempt_rank))
        val change = screen.findViewById<TextView>(R.id.tv_rank_change)
        assertEquals(View.VISIBLE, change.visibility)
        // The change is the gap between the two ranks: going from rank 3 to rank 7 gives 4.
        assertEquals("4", change.text.toString())
        // A worse (larger) last rank shows the down arrow as the right-hand compound drawable,
        // which is index 2.
        assertEquals(R.drawable.ic_arrow_down, shadowOf(change.compoundDrawables[2]).createdFromResId)
        assertEquals("You have 2 more attempts left", screen.text(R.id.tv_attempts_left))
    }

    @Test
    fun missingContentIdShowsErrorLoading() {
        signIn(2)
        // Only the content id is removed; all the other extras stay.
        val screen = launch<StoreTestStatsActivity>(statsIntent().apply { removeExtra("PARAM_CONTENT_ID") })
        assertEquals("Error loading, try again", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }
}
