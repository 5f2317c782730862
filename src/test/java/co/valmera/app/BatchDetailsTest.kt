package co.valmera.app

import android.content.Intent
import android.widget.TextView
import adapters.BatchDetailsPagerAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import server.StandInServer

fun AppTest.batchDetailsIntent(): Intent = Intent(app, BatchDetailsActivity::class.java)

@RunWith(RobolectricTestRunner::class)
class BatchDetailsTest : AppTest() {

    @Test
    fun batchOpensWithServerTabOrderOnTheAskedTab() {
        signIn(1)
        val hub = launch<AppCompatActivity>(batchDetailsIntent()
            .putExtra("PARAM_BATCH_CODE", "ABC123").putExtra("param_open_tab", "BatchDetailsTestsFragment"))
        val pager = hub.findViewById<ViewPager>(R.id.view_pager)!!
        waitUntil { pager.adapter != null && pager.currentItem == 3 }
        val adapter = pager.adapter as BatchDetailsPagerAdapter
        assertEquals(listOf("OVERVIEW", "STUDENTS", "ANNOUNCEMENTS", "TESTS", "ATTENDANCE", "HOMEWORK", "RESOURCES", "STUDY MATERIAL", "LIVE"),
            (0 until adapter.count).map { adapter.getPageTitle(it) })
        assertEquals("Algebra 101", hub.findViewById<TextView>(R.id.tv_title)!!.text.toString())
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
        server.route("GET batches/{}/tabs") { StandInServer.error(500, "Tabs unavailable") }
        val hub = launch<AppCompatActivity>(batchDetailsIntent().putExtra("PARAM_BATCH_CODE", "ABC123"))
        waitUntil { hub.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text == "Tabs unavailable" }
        assertNull(hub.findViewById<ViewPager>(R.id.view_pager)!!.adapter)
    }
}
