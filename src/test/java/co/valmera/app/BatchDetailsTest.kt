/*
 * Tests the tutor's batch hub. It covers which tabs its pager builds and in what order, how it
 * opens on an asked tab, and what tapping rows in the resources, homework and announcements tabs
 * starts. The tab order comes from the server's batchTabs list. When that list is empty, a default
 * order is used. When the tabs request fails, the pager is left without an adapter. Most tests
 * open batch ABC123 as user 1. They wait on a tab's load state and rows before touching anything.
 */
package co.valmera.app

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import adapters.BatchDetailsPagerAdapter
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import cf.AnnouncementsFragment
import cg.BatchDetailsTestsFragment
import co.valmera.app.data.model.notices.history.NoticeHistoryItem
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity
import co.valmera.app.ui.tutor.batchdetails.BatchTabListFragment
import co.valmera.app.ui.tutor.batchdetails.homework.detail.HomeworkDetailActivity
import co.valmera.app.ui.tutor.batchdetails.resources.ytcustom.YTPlayerActivity
import gf.HomeworkFragment
import pf.ResourcesFragment
import co.valmera.app.ui.tutor.batchdetails.announcements.view.AnnouncementPreviewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.StandInServer

/**
 * Shared with other test classes, which open the same hub for their own checks.
 */
fun AppTest.batchDetailsIntent(): Intent = Intent(app, BatchDetailsActivity::class.java)

@RunWith(RobolectricTestRunner::class)
class BatchDetailsTest : AppTest() {

    /** A tutor's hub on batch ABC123 showing the tab with this title, once the tab's list has loaded. */
    private inline fun <reified T : BatchTabListFragment> openBatchTab(title: String): Pair<AppCompatActivity, T> {
        signIn(1)
        val hub = launch<AppCompatActivity>(batchDetailsIntent().putExtra("PARAM_BATCH_CODE", "ABC123"))
        val pager = hub.findViewById<ViewPager>(R.id.view_pager)!!
        waitUntil { pager.adapter != null }
        // Selects the page whose title matches; first throws if no page has that title.
        pager.currentItem = (0 until pager.adapter!!.count).first { pager.adapter!!.getPageTitle(it) == title }
        val tab = { hub.supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull() }
        // Waits for the load flag and at least one row, so getChildAt(0) in the callers finds a
        // row.
        waitUntil { tab()?.isLoaded == true && tab()!!.binding.layoutItems.childCount > 0 }
        return hub to tab()!!
    }

    @Test
    fun batchOpensWithServerTabOrderOnTheAskedTab() {
        signIn(1)
        val hub = launch<AppCompatActivity>(batchDetailsIntent()
            .putExtra("PARAM_BATCH_CODE", "ABC123").putExtra("param_open_tab", "BatchDetailsTestsFragment"))
        val pager = hub.findViewById<ViewPager>(R.id.view_pager)!!
        // param_open_tab names the tab's fragment class. In the server's order, the TESTS page
        // sits at index 3.
        waitUntil { pager.adapter != null && pager.currentItem == 3 }
        val adapter = pager.adapter as BatchDetailsPagerAdapter
        assertEquals(listOf("OVERVIEW", "STUDENTS", "ANNOUNCEMENTS", "TESTS", "ATTENDANCE", "HOMEWORK", "RESOURCES", "STUDY MATERIAL", "LIVE"),
            (0 until adapter.count).map { adapter.getPageTitle(it) })
        assertEquals("Algebra 101", hub.findViewById<TextView>(R.id.tv_title)!!.text.toString())
    }

    @Test
    fun withoutATabOrderEachDefaultTabHasItsPage() {
        signIn(1)
        // Emptying batchTabs in place makes the hub fall back to its default order. There TESTS
        // moves to index 5, which the cast check below confirms.
        server.array("batchTabs").apply { while (size() > 0) remove(0) }
        val hub = launch<AppCompatActivity>(batchDetailsIntent().putExtra("PARAM_BATCH_CODE", "ABC123"))
        val pager = hub.findViewById<ViewPager>(R.id.view_pager)!!
        waitUntil { pager.adapter != null }
        val adapter = pager.adapter as BatchDetailsPagerAdapter
        assertEquals(listOf("OVERVIEW", "STUDENTS", "ATTENDANCE", "HOMEWORK", "ANNOUNCEMENTS", "TESTS", "RESOURCES", "STUDY MATERIAL", "LIVE"),
            (0 until adapter.count).map { adapter.getPageTitle(it) })
        assertTrue(adapter.getItem(5) is BatchDetailsTestsFragment)
    }

    @Test
    fun tutorTapsABatchVideoAndThePlayerStartsWithItsKey() {
        val (hub, resources) = openBatchTab<ResourcesFragment>("RESOURCES")
        resources.binding.layoutItems.getChildAt(0).performClick()
        var next: Intent? = null
        // The intent is captured inside the wait, so the one found on the poll that succeeds is
        // kept for the assertions.
        waitUntil { next = nextStarted(hub); next != null }
        assertEquals(YTPlayerActivity::class.java.name, next!!.component!!.className)
        assertEquals("yt-factorise-01", next!!.getStringExtra("PARAM_VIDEO_ID"))
        // the deeplink is tracked as well
        waitUntil { requests("deeplink/track") == 1 }
    }

    @Test
    fun anInactiveBatchVideoShowsTheServersMessage() {
        // With videoStatus 0 on the first resource, the tap shows the server's message in a
        // snackbar and starts no player.
        server.array("batchResources")[0].asJsonObject.addProperty("videoStatus", 0)
        val (hub, resources) = openBatchTab<ResourcesFragment>("RESOURCES")
        resources.binding.layoutItems.getChildAt(0).performClick()
        waitUntil { hub.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text == "This video is no longer available" }
        assertNull(nextStarted(hub))
    }

    @Test
    fun aHomeworkTapOpensItsReview() {
        val (hub, homework) = openBatchTab<HomeworkFragment>("HOMEWORK")
        val line = homework.binding.layoutItems.getChildAt(0) as TextView
        assertEquals("Quadratic equations", line.text.toString())
        line.performClick()
        val review = launch<HomeworkDetailActivity>(nextStarted(hub)!!)
        // Waits until the review's student list has a holder at position 1, that is, until it has
        // loaded and been laid out.
        waitUntil { review.findViewById<RecyclerView>(R.id.rv_students)!!.findViewHolderForAdapterPosition(1) != null }
        assertEquals("Quadratic equations", review.findViewById<TextView>(R.id.tv_topic)!!.text.toString())
    }

    @Test
    fun noBatchCodeShowsErrorAndCloses() {
        signIn(1)
        val hub = launch<AppCompatActivity>(batchDetailsIntent())
        assertEquals("Error in displaying batch", ShadowToast.getTextOfLatestToast())
        assertTrue(hub.isFinishing)
    }

    @Test
    fun failedTabsOrderLeavesThePagerUnbuilt() {
        signIn(1)
        // Every request for the batch's tabs now fails with a 500 error. The hub shows the error
        // text and never builds its pages.
        server.route("GET batches/{}/tabs") { StandInServer.error(500, "Tabs unavailable") }
        val hub = launch<AppCompatActivity>(batchDetailsIntent().putExtra("PARAM_BATCH_CODE", "ABC123"))
        waitUntil { hub.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text == "Tabs unavailable" }
        assertNull(hub.findViewById<ViewPager>(R.id.view_pager)!!.adapter)
    }

    /** The hub opened on its announcements tab, once the tab has the server's answer. */
    private fun openAnnouncements(): Pair<AppCompatActivity, AnnouncementsFragment> {
        signIn(1)
        val hub = launch<AppCompatActivity>(batchDetailsIntent()
            .putExtra("PARAM_BATCH_CODE", "ABC123").putExtra("param_open_tab", "AnnouncementHistoryFragment"))
        var tab: AnnouncementsFragment? = null
        waitUntil {
            tab = hub.supportFragmentManager.fragments.filterIsInstance<AnnouncementsFragment>().firstOrNull()
            // Requiring at least one announcements request before trusting isLoading == false
            // keeps the wait from passing before the fragment has asked the server.
            requests("batches/ABC123/announcements") > 0 && tab?.isLoading == false
        }
        return hub to tab!!
    }

    // Every child of the tab's item layout is taken as a TextView.
    private fun lines(tab: AnnouncementsFragment) =
        (0 until tab.binding.layoutItems.childCount).map { tab.binding.layoutItems.getChildAt(it) as TextView }

    @Test
    fun theAnnouncementsTabListsTheBatchsNotice() {
        val (_, tab) = openAnnouncements()
        // Each line joins the notice text and its author with a middle dot.
        assertEquals(listOf("Test on chapter 3 this Friday · Tara Singh"), lines(tab).map { it.text.toString() })
        assertEquals(View.GONE, tab.binding.tvEmpty.visibility)
    }

    @Test
    fun anAnnouncementMadeInTheTabAfterADeleteHasItsOwnIdAndOpens() {
        // User 1 gets premiumStatus 1 before the hub is opened. The test then deletes the seeded
        // notice from its preview.
        server.user(1).addProperty("premiumStatus", 1)
        val (hub, tab) = openAnnouncements()
        lines(tab)[0].performClick()
        val seedNotice = launch<AnnouncementPreviewActivity>(nextStarted(hub)!!)
        // clickMenuItem returns true only if the menu handled the delete item. The confirmation is
        // then accepted with the dialog's positive button.
        assertTrue(shadowOf(seedNotice).clickMenuItem(R.id.option_delete))
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { seedNotice.isFinishing }

        // The floating button opens an AlertDialog whose custom frame holds the EditText for the
        // new text.
        hub.findViewById<View>(R.id.fab_batch_details).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (dialog.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText("Bring graph paper")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After the delete, the tab must show only the new announcement, found by its leading
        // text.
        waitUntil { lines(tab).size == 1 && lines(tab)[0].text.startsWith("Bring graph paper") }
        lines(tab)[0].performClick()
        val preview = launch<AnnouncementPreviewActivity>(nextStarted(hub)!!)
        // The new notice opens with its own id, 3, and its own text, with the no-attachments label
        // showing.
        assertEquals(3, preview.intent.getParcelableExtra<NoticeHistoryItem>("param_notice_item")!!.id)
        assertEquals("Bring graph paper", preview.binding.noticeLayout.descriptionText.text.toString())
        assertEquals(View.VISIBLE, preview.binding.noAttachmentsText.visibility)
    }
}
