/*
 * Opens the notification detail screen with the type and the NotificationData that the sent tab
 * passes. A sent item shows the "Sent" label, its message and one recipient row per
 * comma-separated entry, and its toolbar menu offers delete but not edit. Without
 * PARAM_NOTIFICATION_DATA the screen finishes straight away.
 */
package co.valmera.app

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.notifications.NotificationData
import co.valmera.app.ui.common.notifications.details.NotificationDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationDetailTest : AppTest() {

    @Test
    fun aSentItemShowsItsLabelAndRecipientsWithoutEdit() {
        signIn(1)
        // as the sent tab opens it for a tapped row
        val sent = NotificationData().apply {
            // The recipients are one comma-separated string with two names, which the list below
            // shows as two rows.
            _id = "n33"; type = "Holiday"; message = "No classes on Friday"; recipients = "Algebra 101,GEO204"
            tutorName = "Tara Singh"; createdAt = "2026-12-05T10:00:00.000Z"; notificationDate = "2026-12-05T10:00:00.000Z"
        }
        val screen = launch<NotificationDetailActivity>(Intent(app, NotificationDetailActivity::class.java)
            .putExtra("PARAM_TYPE", "SENT").putExtra("PARAM_NOTIFICATION_DATA", sent))
        assertEquals("Sent", screen.findViewById<TextView>(R.id.tv_status).text.toString())
        assertEquals("No classes on Friday", screen.findViewById<TextView>(R.id.tv_message).text.toString())
        assertEquals(2, screen.findViewById<RecyclerView>(R.id.rv_recipients).adapter!!.itemCount)
        val menu = screen.findViewById<Toolbar>(R.id.toolbar).menu
        // The toolbar menu is filled after the screen is laid out, so the test waits for the
        // delete item before reading visibility.
        waitUntil { menu.findItem(R.id.option_delete) != null }
        assertTrue(menu.findItem(R.id.option_delete).isVisible)
        assertFalse(menu.findItem(R.id.option_edit).isVisible)
    }

    @Test
    fun withoutNotificationDataTheScreenCloses() {
        signIn(1)
        // Only the type is passed, with no PARAM_NOTIFICATION_DATA extra, which is what makes the
        // screen finish.
        val screen = launch<NotificationDetailActivity>(Intent(app, NotificationDetailActivity::class.java).putExtra("PARAM_TYPE", "SENT"))
        assertTrue(screen.isFinishing)
    }
}
