/*
 * Drives the free-resources hub under Robolectric: each test signs in user 1, opens the hub the
 * way a home screen does, then waits on the pager's texts, on started intents or on request
 * counts. openHub starts the hub from a bare host activity and launches whatever intent that host
 * recorded, so the hub receives exactly the extras FreeResourcesActivity.start builds. View.texts
 * flattens every TextView under a view into strings, so a test can wait for titles without knowing
 * which page holds them. Video ids 30 and 31 lead to different outcomes: the first starts the
 * player and the second shows a fallback snackbar.
 */
package co.valmera.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import co.valmera.app.ui.common.freeresources.FreeResourcesActivity
import co.valmera.app.ui.tutor.batchdetails.resources.ytcustom.YTPlayerActivity
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The texts shown under a view. */
fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

@RunWith(RobolectricTestRunner::class)
class FreeResourcesTest : AppTest() {

    /** The hub as the homes open it, through FreeResourcesActivity.start from a screen. */
    private fun openHub(tabName: String?, videoId: String?): FreeResourcesActivity {
        // A plain Activity serves only as the caller, giving start a real context whose started
        // intents can be read back.
        val home = Robolectric.buildActivity(Activity::class.java).setup().get()
        FreeResourcesActivity.start(home, tabName, videoId)
        // nextStarted gives the intent the host asked to start, and launching it yields the hub
        // with the tab and video extras as start put them.
        return launch(nextStarted(home)!!)
    }

    @Test
    fun tabsListTheServersResourcesOnTheVideosTab() {
        signIn(1)
        val hub = openHub(app.getString(R.string.view_pager_free_resource_videos), null)
        val pager = hub.findViewById<ViewPager>(R.id.view_pager)!!
        // Titles come from the adapter rather than the tab strip, so the order is checked before
        // any page loads; it also fixes Videos at index 1.
        assertEquals(listOf("Study material", "Videos", "Tests"), (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it) })
        // The four titles come from more than one page, and texts() walks the whole pager, so it
        // doesn't matter which page fragment holds each one.
        waitUntil { pager.texts().containsAll(listOf("Algebra notes", "Linear equations", "Old syllabus recap", "Algebra quiz 1")) }
        // the hub selects the asked tab 100 ms after its tabs are set
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Index 1 is the Videos title that was passed in as tabName.
        assertEquals(1, hub.findViewById<TabLayout>(R.id.tab_layout)!!.selectedTabPosition)
    }

    @Test
    fun activeVideoOpensThePlayer() {
        signIn(1)
        val hub = openHub(null, "30")
        var next: Intent? = null
        // The player starts only after the hub hears back about video 30, so nextStarted is
        // polled, with the lambda storing the intent in next as a side effect.
        waitUntil { next = nextStarted(hub); next != null }
        assertEquals(YTPlayerActivity::class.java.name, next!!.component!!.className)
        // The extra holds the resource's video key, not the id 30 that was passed to the hub.
        assertEquals("yt-linear-30", next!!.getStringExtra("PARAM_VIDEO_ID"))
    }

    @Test
    fun inactiveVideoShowsTheFallbackMessage() {
        signIn(1)
        val hub = openHub(null, "31")
        waitUntil { hub.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        assertEquals(hub.getString(R.string.inactive_resource_fallback_message),
            hub.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)!!.text.toString())
        // Exactly one status request for video 31 shows the hub asked once and, finding it
        // inactive, showed the fallback instead of starting the player.
        assertTrue(requests("free-resources/videos/31/status") == 1)
    }
}
