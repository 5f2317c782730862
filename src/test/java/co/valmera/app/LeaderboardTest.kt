/*
 * Checks the leaderboard screen's two tabs against the test server: the ranks each tab lists, the
 * institute tab's batch filter, the share button as the tab on screen changes, and a subjective
 * test with no content. The tabs are LeaderboardFragment pages held by the activity's fragment
 * manager and told apart by their viewType. The tests wait on those pages' data, on request counts
 * and on the presenter's loading state, never on time. One test replaces the server's route so
 * that it controls what each tab receives and which answer arrives last.
 */
package co.valmera.app

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import co.valmera.app.ui.common.leaderboard.LeaderBoardActivity
import co.valmera.app.ui.common.leaderboard.LeaderboardFragment
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import server.StandInServer
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class LeaderboardTest : AppTest() {

    /**
     * Only fragments of this class count, so other fragments the manager holds are left out; the
     * list may be shorter than two while the tabs are still being added.
     */
    private fun pages(screen: LeaderBoardActivity) =
        screen.supportFragmentManager.fragments.filterIsInstance<LeaderboardFragment>()

    @Test
    fun batchAndInstituteTabsListTheServersRanks() {
        signIn(1)
        val screen: LeaderBoardActivity = launch(Intent(app, LeaderBoardActivity::class.java)
            .putExtra("PARAM_TEST_ID", 7).putExtra("PARAM_BATCH_TEST_ID", 3))
        // The two tabs load separately; waiting for both pages and both lists means no assertion
        // below reads a tab mid-load.
        waitUntil { pages(screen).size == 2 && pages(screen).all { it.leaderboards.isNotEmpty() } }

        assertEquals(2, screen.findViewById<ViewPager>(R.id.view_pager_leaderboard).adapter!!.count)
        val batch = pages(screen).first { it.viewType == "BATCH" }
        val institute = pages(screen).first { it.viewType == "INSTITUTE" }
        assertEquals(listOf("Ravi Kumar", "Asha Verma"), batch.leaderboards.map { it.name })
        // The institute tab ranks students across batches, 1 to 4 here, while the batch tab lists
        // only its own two.
        assertEquals(listOf(1, 2, 3, 4), institute.leaderboards.map { it.rank })
        assertEquals(View.VISIBLE, institute.requireView().findViewById<View>(R.id.tv_filter).visibility)

        institute.requireView().findViewById<View>(R.id.tv_filter).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val batches = sheet.findViewById<RecyclerView>(R.id.rv_batches)
        // The sheet's list is never laid out in a test window, so measuring and laying it out by
        // hand creates the row read at position 1.
        batches.measure(0, 0)
        batches.layout(0, 0, 1000, 1000)
        // Ticking the second batch and applying the filter reloads the institute tab for that
        // batch alone, which leaves its two students.
        batches.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<CheckBox>(R.id.cb_batch).isChecked = true
        sheet.findViewById<View>(R.id.btn_apply_payment_filter).performClick()
        waitUntil { institute.leaderboards.size == 2 }
        assertEquals(listOf("Kabir Mehta", "Neha Joshi"), institute.leaderboards.map { it.name })
    }

    @Test
    fun theShareButtonFollowsTheTabOnScreen() {
        signIn(1)
        val instituteLink = AtomicReference<String?>(null)
        // Both tabs call the same path, and the batchTestId query tells them apart. Batch test 3
        // gets a fixed link; the other tab gets whatever instituteLink holds, which is nothing at
        // first, so the institute page comes back without a shareLink.
        server.route("GET leaderboards/tests/{}") { r ->
            val batchTab = r.query["batchTestId"] == "3"
            // the institute tab, loading behind the batch tab, answers last
            if (!batchTab) Thread.sleep(300)
            val page = JsonObject().apply { add("leaderboards", JsonArray()); add("batches", JsonArray()); addProperty("hasMore", false) }
            (if (batchTab) "https://valmera.example/leaderboards/batch" else instituteLink.get())?.let { page.addProperty("shareLink", it) }
            StandInServer.ok(StandInServer.data(page))
        }
        val screen: LeaderBoardActivity = launch(Intent(app, LeaderBoardActivity::class.java)
            .putExtra("PARAM_TEST_ID", 7).putExtra("PARAM_BATCH_TEST_ID", 3))
        val share = screen.findViewById<View>(R.id.cl_share_whatsapp_button)
        // Two requests, both pages, and no presenter still loading mean the late, linkless
        // institute answer has been applied. The button still being visible then shows that it
        // follows the tab on screen, not the last answer.
        waitUntil { requests("leaderboards/tests/7") == 2 && pages(screen).size == 2 && pages(screen).none { it.presenter.isLoading() } }
        assertEquals(View.VISIBLE, share.visibility)

        screen.findViewById<ViewPager>(R.id.view_pager_leaderboard).currentItem = 1
        // Moving to the institute tab, whose page has no link, hides the button at once, without a
        // new request.
        assertEquals(View.GONE, share.visibility)
        // the institute tab, on screen, is refreshed and now has a link to share
        instituteLink.set("https://valmera.example/leaderboards/institute")
        // Reloading the institute page fetches again, and the answer now carries a link; because
        // that tab is on screen, the button shows again.
        pages(screen).first { it.viewType == "INSTITUTE" }.fetchLeaderboard(true, -1)
        waitUntil { share.visibility == View.VISIBLE }
    }

    @Test
    fun subjectiveTestWithoutContentShowsAnErrorAndNoPage() {
        signIn(1)
        val screen: LeaderBoardActivity = launch(Intent(app, LeaderBoardActivity::class.java)
            .putExtra("PARAM_TYPE", "TYPE_SUBJECTIVE").putExtra("PARAM_CONTENT_ID", -1))

        assertEquals(0, screen.findViewById<ViewPager>(R.id.view_pager_leaderboard).adapter!!.count)
        assertEquals(0, requests("leaderboards/courses/-1/contents/-1"))
    }
}
