/*
 * Follows a signed-in tutor from the splash through the login landing to the tutor home, and
 * checks the home's tabs and the screens its buttons start. openHome does the hops in order, each
 * one launching the intent the previous activity started. The first test walks the batches list,
 * the see-all button, tab switching and the add button. The second checks the timetable tab's
 * event list, and that the same add button then opens event creation.
 */
package co.valmera.app

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.splash.KSplashActivity
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity
import co.valmera.app.ui.tutor.createbatch.CreateBatchActivity
import co.valmera.app.ui.tutor.home.HomeActivity
import co.valmera.app.ui.tutor.home.batcheslist.allbatches.AllBatchesActivity
import co.valmera.app.ui.tutor.home.timetable.create.CreateEventActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TutorHomeTest : AppTest() {

    /** A signed-in tutor goes from the launcher through the landing to the tutor home. */
    private fun openHome(): HomeActivity {
        signIn(1)
        val splash = launchApp<KSplashActivity>()
        var next: Intent? = null
        // The splash starts its next screen only later, so the test polls for it.
        waitUntil { next = nextStarted(splash); next != null }
        return launch(nextStarted(launch<LoginLandingActivity>(next!!))!!)
    }

    @Test
    fun tutorSeesTheServersTabsAndTheirBatches() {
        val home = openHome()
        val menu = home.binding.bottomView.menu
        waitUntil { menu.size() == 5 }
        assertEquals(listOf("Batches", "Timetable", "Chats", "Reports", "Profile"), (0 until 5).map { menu.getItem(it).title.toString() })
        val batches = home.findViewById<RecyclerView>(R.id.recyclerView)
        // The server lists two batches, and the first holder must be laid out before it can be
        // clicked.
        waitUntil { batches.adapter!!.itemCount == 2 && batches.findViewHolderForAdapterPosition(0) != null }
        batches.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.batch_container).performClick()
        val batch = nextStarted(home)!!
        assertEquals(BatchDetailsActivity::class.java.name, batch.component!!.className)
        // The batch code travels to the details screen as the PARAM_BATCH_CODE extra.
        assertEquals("GEO204", batch.getStringExtra("PARAM_BATCH_CODE"))
        home.findViewById<android.view.View>(R.id.actionButton).performClick()
        assertEquals(AllBatchesActivity::class.java.name, nextStarted(home)!!.component!!.className)
        home.binding.bottomView.selectedItemId = 3
        // Selecting a bottom item moves the home pager to the same index.
        assertEquals(3, home.binding.viewPagerHome.currentItem)
        // Back on tab 0 the add button starts batch creation; on tab 1 it starts event creation
        // instead, as the second test shows.
        home.binding.bottomView.selectedItemId = 0
        home.binding.fabAdd.performClick()
        assertEquals(CreateBatchActivity::class.java.name, nextStarted(home)!!.component!!.className)
    }

    @Test
    fun timetableTabListsTheEventsAndAddsOne() {
        val home = openHome()
        waitUntil { home.binding.bottomView.menu.size() == 5 }
        home.binding.bottomView.selectedItemId = 1
        // The pager adapter gives the tab-1 fragment, whose list holds the timetable's events.
        val events = home.getPagerAdapter().getItem(1).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { events.adapter!!.itemCount == 1 }
        home.binding.fabAdd.performClick()
        assertEquals(CreateEventActivity::class.java.name, nextStarted(home)!!.component!!.className)
    }
}
