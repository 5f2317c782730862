/*
 * Drives a signed-in student from the splash through the login landing to the student home, then
 * into one batch, and checks the batch screen's tabs and title against what the server returns.
 * Each hop reads the intent that the previous activity started and launches it by hand, so the
 * order splash, landing, home is fixed. A second test starts the batch screen with no extras and
 * expects a toast and an immediate finish.
 */
package co.valmera.app

import adapters.BatchDetailsPagerAdapter
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import batches.BatchesFragment
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.splash.KSplashActivity
import co.valmera.app.ui.student.batchdetails.StudentBatchDetailsActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StudentBatchDetailsTest : AppTest() {

    @Test
    fun studentOpensTheirBatchWithTheServersTabOrder() {
        signIn(2)
        val splash = launchApp<KSplashActivity>()
        var next: Intent? = null
        // The splash starts its next screen only after work of its own, so the test polls for the
        // started intent instead of reading it at once.
        waitUntil { next = nextStarted(splash); next != null }
        val home = launch<StudentHomeActivity>(nextStarted(launch<LoginLandingActivity>(next!!))!!)
        // The five-item menu appears only after loading, so the test waits for it before selecting
        // tab index 1.
        waitUntil { home.getBinding().bottomNavigation.menu.size() == 5 }
        home.getBinding().bottomNavigation.selectedItemId = 1
        val batchesTab = (home.getBinding().viewPager.adapter as BatchDetailsPagerAdapter).getItem(1) as BatchesFragment
        val batches = batchesTab.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Both conditions are needed: the adapter can hold the one batch before the RecyclerView
        // has laid out a holder that can be clicked.
        waitUntil { batches.adapter!!.itemCount == 1 && batches.findViewHolderForAdapterPosition(0) != null }
        batches.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.batch_container).performClick()

        val opened = nextStarted(home)!!
        // The click must start the student batch details screen; the test then launches that
        // recorded intent itself.
        assertEquals(StudentBatchDetailsActivity::class.java.name, opened.component!!.className)
        val batch = launch<StudentBatchDetailsActivity>(opened)
        val pager = batch.findViewById<ViewPager>(R.id.view_pager)!!
        waitUntil { pager.adapter != null }
        val adapter = pager.adapter as BatchDetailsPagerAdapter
        // the server's order, without the tutor's students tab
        assertEquals(listOf("OVERVIEW", "ANNOUNCEMENTS", "TESTS", "ATTENDANCE", "HOMEWORK", "RESOURCES", "STUDY MATERIAL", "LIVE"),
            (0 until adapter.count).map { adapter.getPageTitle(it) })
        assertEquals("Algebra 101", batch.findViewById<TextView>(R.id.tv_title)!!.text.toString())
    }

    @Test
    fun noBatchCodeShowsErrorAndCloses() {
        signIn(2)
        // An intent with no extras carries no batch code.
        val batch = launch<StudentBatchDetailsActivity>(Intent(app, StudentBatchDetailsActivity::class.java))
        assertEquals("Error in displaying batch", ShadowToast.getTextOfLatestToast())
        assertTrue(batch.isFinishing)
    }
}
