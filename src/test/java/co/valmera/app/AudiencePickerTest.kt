/*
 * Robolectric tests of choosing a notification's recipients, running from the composer to the
 * picker and on to the batch details. Each screen's next screen is launched by hand from the
 * intent its parent recorded. Each finished screen's result is passed back with receiveResult,
 * which carries the details' choice up to the message the server stores. The other tests open the
 * details screen alone with the picker extras and check its guard and its result.
 */
package co.valmera.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ui.common.notifications.create.CreateNotificationsActivity
import co.valmera.app.ui.common.notifications.create.notificationRecipients.NotificationRecipientsActivity
import co.valmera.app.ui.common.notifications.create.notificationRecipients.notificationRecipientsDetails.RecipientDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AudiencePickerTest : AppTest() {

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * This gives 0 while the list has no adapter yet, so waitUntil can poll before the screen has
     * set one.
     */
    private fun Activity.rows(id: Int) = findViewById<RecyclerView>(id).adapter?.itemCount ?: 0

    @Test
    fun allBatchesPickedInTheDetailsReachTheNotificationSent() {
        signIn(1)
        val composer = launch<CreateNotificationsActivity>(CreateNotificationsActivity::class.java)
        composer.findViewById<View>(R.id.tv_recipients).performClick()
        val pickerIntent = nextStarted(composer)!!
        val picker = launch<NotificationRecipientsActivity>(pickerIntent)
        // Batches come from the server on another thread, so the test waits for both rows before
        // checking the app downloads list.
        waitUntil { picker.rows(R.id.rv_batches) == 2 }
        assertEquals(2, picker.rows(R.id.rv_app_downloads))

        picker.findViewById<View>(R.id.view_all_batches).performClick()
        val detailsIntent = nextStarted(picker)!!
        val details = launch<RecipientDetailsActivity>(detailsIntent)
        waitUntil { details.rows(R.id.recycler_view_list) == 2 }
        // Select all also flips its own label, which shows the tap took effect.
        details.findViewById<View>(R.id.select_all_tv).performClick()
        assertEquals("Deselect all", details.text(R.id.select_all_tv))
        assertEquals("Batches", details.text(R.id.title_tv))
        details.findViewById<View>(R.id.add_btn).performClick()
        assertTrue(details.isFinishing)

        // The result is handed to the picker by hand, together with the same intent it started, so
        // the picker matches it to its request.
        shadowOf(picker).receiveResult(detailsIntent, shadowOf(details).resultCode, shadowOf(details).resultIntent)
        assertEquals("2 selected", picker.text(R.id.tv_batches_selected))
        picker.findViewById<View>(R.id.btn_done).performClick()
        shadowOf(composer).receiveResult(pickerIntent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals("2 selected", composer.text(R.id.tv_recipients))

        composer.findViewById<EditText>(R.id.et_message).setText("Class moved to 5 pm")
        composer.findViewById<View>(R.id.btn_send).performClick()
        waitUntil { composer.isFinishing }
        val sent = server.array("notifications").last().asJsonObject
        // The stored recipients string joins the batch names with ", ", in list order.
        assertEquals("Algebra 101, Geometry 204", sent.get("recipients").asString)
    }

    @Test
    fun aBatchPickerAddedWithoutAChoiceAsksForOne() {
        signIn(1)
        // These extras make the details screen act as a picker, the way it does when another
        // screen starts it.
        val details = launch<RecipientDetailsActivity>(Intent(app, RecipientDetailsActivity::class.java)
            .putExtra("PARAM_RECIPIENT_TYPE", "batch").putExtra("IS_USED_AS_PICKER", true))
        waitUntil { details.rows(R.id.recycler_view_list) == 2 }
        // Add with no batch ticked shows a toast instead of finishing.
        details.findViewById<View>(R.id.add_btn).performClick()
        assertEquals("Request choose batch", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aBatchChosenInThePickerGoesBackToTheCaller() {
        signIn(1)
        val details = launch<RecipientDetailsActivity>(Intent(app, RecipientDetailsActivity::class.java)
            .putExtra("PARAM_RECIPIENT_TYPE", "batch").putExtra("IS_USED_AS_PICKER", true).putExtra("PARAM_TEMPLATE_ID", "t1"))
        val list = details.findViewById<RecyclerView>(R.id.recycler_view_list)
        // The test waits for the second row to be bound. Position 1 is the second batch, and its
        // name is what the result must carry.
        waitUntil { list.findViewHolderForAdapterPosition(1) != null }
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        details.findViewById<View>(R.id.add_btn).performClick()
        assertTrue(details.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(details).resultCode)
        assertEquals("Geometry 204", shadowOf(details).resultIntent.getStringExtra("PARAM_SELECTED_NAME"))
        // The template id passed in comes back unchanged in the result.
        assertEquals("t1", shadowOf(details).resultIntent.getStringExtra("PARAM_TEMPLATE_ID"))
    }
}
