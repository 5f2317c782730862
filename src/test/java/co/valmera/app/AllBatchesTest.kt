/*
 * Robolectric tests of the tutor's batch list screen against the test server. They cover the
 * active list, sorting through the popup menu, opening a batch, search filtering, the archived
 * list when no type is given, and search debouncing. Each test signs in seed user 1 and launches
 * the screen. It then polls with waitUntil, because server answers arrive off the main thread and
 * the main looper must be run for them to land.
 */
package co.valmera.app

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ui.tutor.home.batcheslist.allbatches.AllBatchesActivity
import co.valmera.app.ui.tutor.home.batcheslist.allbatches.BatchesAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class AllBatchesTest : AppTest() {

    /**
     * The list, names and text helpers use !!, so a missing view fails the test at once instead of
     * passing on null.
     */
    private fun AllBatchesActivity.list() = findViewById<RecyclerView>(R.id.batches_recycler_view)!!

    private fun AllBatchesActivity.names() = (list().adapter as BatchesAdapter).batches.map { it.name }

    private fun AllBatchesActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun tutorListsActiveBatchesSortsThemAndOpensOne() {
        signIn(1)
        // Type 2 opens the active list. The seed data gives two active batches, shown in the
        // default recently-added order with Geometry 204 first.
        val screen = launch<AllBatchesActivity>(AllBatchesActivity.createIntent(app, 2))
        // A view holder at position 1 means both rows are laid out and bound, not only that the
        // data arrived.
        waitUntil { screen.list().findViewHolderForAdapterPosition(1) != null }
        assertEquals("All batches", screen.supportActionBar!!.title)
        assertEquals(listOf("Geometry 204", "Algebra 101"), screen.names())
        assertEquals("Sort by recently added", screen.text(R.id.sort_by_text))

        screen.findViewById<View>(R.id.sort_layout)!!.performClick()
        // Picks the sort item straight from the shown popup's menu, as a tap on it would.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.sort_option_batch_name, 0)
        waitUntil { screen.names() == listOf("Algebra 101", "Geometry 204") }
        assertEquals("Sort by batch name", screen.text(R.id.sort_by_text))

        // Waits again because re-sorting rebinds the rows, so the holder at position 1 may be
        // briefly absent.
        waitUntil { screen.list().findViewHolderForAdapterPosition(1) != null }
        screen.list().findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.batch_container).performClick()
        // After sorting by name the second row is Geometry 204, so its code GEO204 travels in the
        // intent. Robolectric records the start but does not launch the screen.
        val details = nextStarted(screen)!!
        assertEquals("co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity", details.component!!.className)
        assertEquals("GEO204", details.getStringExtra("PARAM_BATCH_CODE"))
    }

    @Test
    fun searchingAllBatchesKeepsToTheActiveOnes() {
        signIn(1)
        val screen = launch<AllBatchesActivity>(AllBatchesActivity.createIntent(app, 2))
        waitUntil { screen.names().size == 2 }
        // "01" occurs in Algebra 101 but not in Geometry 204, so one row should remain.
        screen.findViewById<SearchView>(R.id.search_view)!!.setQuery("01", false)
        waitUntil { screen.names().size == 1 }
        assertEquals(listOf("Algebra 101"), screen.names())
    }

    @Test
    fun missingTypeOpensArchivedBatches() {
        signIn(1)
        // An intent without the type extra. The screen shows the archived list, with a count line
        // and a hidden sort control.
        val screen = launch<AllBatchesActivity>(Intent(app, AllBatchesActivity::class.java))
        waitUntil { screen.names().isNotEmpty() }
        assertEquals("Archived batches", screen.supportActionBar!!.title)
        assertEquals(listOf("Physics 301"), screen.names())
        assertEquals("1 archived batch", screen.text(R.id.batch_count_text))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.sort_layout)!!.visibility)
    }

    @Test
    fun fastTypingSendsOneSearchAndAnEmptyResultSaysNoArchivedBatches() {
        signIn(1)
        val screen = launch<AllBatchesActivity>(AllBatchesActivity.createIntent(app, 1))
        waitUntil { screen.names().isNotEmpty() }
        // Counts requests before typing, so only the search's requests are compared below.
        val before = requests("tutor/batches")
        val search = screen.findViewById<SearchView>(R.id.search_view)!!
        // Four queries set in quick succession. The assertion below expects them to cost exactly
        // one request.
        listOf("m", "ma", "mat", "math").forEach { search.setQuery(it, false) }
        waitUntil { screen.names().isEmpty() }
        Thread.sleep(800) // past the debounce: no later request follows
        // One more looper run after the sleep, so a debounced request posted during it would also
        // be counted.
        waitUntil { true }
        assertEquals(before + 1, requests("tutor/batches"))
        // Type 1 is the archived list, so the empty result uses the archived wording and hides the
        // list layout.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.layout_batches)!!.visibility)
        assertEquals("No archived batches", screen.text(R.id.no_batches_text))
        assertEquals(true, screen.findViewById<View>(R.id.no_batches_text)!!.isShown)
    }
}
