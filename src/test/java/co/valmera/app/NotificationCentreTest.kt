/*
 * Opens the notification panel as a tutor and as a student and checks its tabs against the
 * server's notifications. tab() finds a tab's list fragment by its notificationType and waits
 * until that fragment has a view. rows() and text() then read the fragment's adapter count and its
 * labels. The tutor test checks the counts in all three tabs and marks everything read, then
 * confirms that no received notification for user 1 is still unread on the server. The student
 * test checks the single-tab layout and its empty state.
 */
package co.valmera.app

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import co.valmera.app.ui.common.notifications.recieve.NotificationListFragment
import co.valmera.app.ui.common.notifications.recieve.NotificationPanelActivity
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationCentreTest : AppTest() {

    /**
     * Retries the whole search until it succeeds, because the pager creates its page fragments on
     * its own schedule, so the fragment for a type or its view may not exist at first.
     */
    private fun tab(screen: NotificationPanelActivity, type: String): NotificationListFragment {
        var fragment: NotificationListFragment? = null
        waitUntil {
            fragment = screen.supportFragmentManager.fragments.filterIsInstance<NotificationListFragment>()
                .firstOrNull { it.notificationType == type }
            fragment?.view != null
        }
        return fragment!!
    }

    /**
     * Counts the adapter's items, header rows included, rather than the rows on screen.
     */
    private fun rows(fragment: NotificationListFragment) =
        fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount

    private fun text(fragment: NotificationListFragment, id: Int) =
        fragment.requireView().findViewById<TextView>(id).text.toString()

    @Test
    fun aTutorSeesTheThreeTabsFromTheServerAndMarkAllReadClearsTheUnreadCount() {
        signIn(1)
        dataManager.setIsNotificationPanel(1) // as the organisation's details leave it (isNotificationPanel 1)
        val screen = launch<NotificationPanelActivity>(NotificationPanelActivity::class.java)
        val tabs = screen.findViewById<TabLayout>(R.id.tl_notification_panel)
        assertEquals(3, tabs.tabCount)
        // Only the first two titles are fixed text; the third carries a count and is checked below
        // once it reads "Scheduled(1)".
        assertEquals(listOf("Received", "Sent"), (0 until 2).map { tabs.getTabAt(it)!!.text.toString() })

        val received = tab(screen, "RECEIVED")
        waitUntil { rows(received) == 3 }
        // Two of the three received rows are unread on the server, which gives this label.
        assertEquals("2 new notifications", text(received, R.id.unread_text))
        waitUntil { tabs.getTabAt(2)!!.text == "Scheduled(1)" }
        val sent = tab(screen, "SENT")
        waitUntil { rows(sent) == 2 } // the header row and the one sent

        // Moving the pager to the third page lets it create the SCHEDULED fragment, which tab()
        // below waits for.
        screen.findViewById<ViewPager>(R.id.view_pager_notifications).currentItem = 2
        val scheduled = tab(screen, "SCHEDULED")
        waitUntil { rows(scheduled) == 2 }

        received.requireView().findViewById<View>(R.id.mark_all_read).performClick()
        waitUntil { text(received, R.id.unread_text) == "No new notifications" }
        // Reads back the server's state: received notifications for user 1 with isRead 0, which
        // must all be gone after mark-all-read.
        val unread = server.state.getAsJsonArray("notifications").map { it.asJsonObject }
            .filter { it["box"].asString == "received" && it["userId"].asInt == 1 && it["isRead"].asInt == 0 }
        assertEquals(0, unread.size)
    }

    @Test
    fun aStudentSeesOneTabAndItsEmptyState() {
        signIn(2)
        val screen = launch<NotificationPanelActivity>(NotificationPanelActivity::class.java)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.tl_notification_panel).visibility)
        // The student's pager holds just one page, with the tab bar hidden.
        assertEquals(1, screen.findViewById<ViewPager>(R.id.view_pager_notifications).adapter!!.count)
        val received = tab(screen, "RECEIVED")
        waitUntil { received.requireView().findViewById<View>(R.id.empty_state).visibility == View.VISIBLE }
        assertEquals("No notifications received", text(received, R.id.empty_title))
        // The panel sent exactly one notifications request for the single tab.
        assertEquals(1, requests("notifications"))
    }
}
