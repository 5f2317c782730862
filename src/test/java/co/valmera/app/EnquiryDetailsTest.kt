/*
 * Tests the enquiry details screen. It shows an enquiry passed in as extras and plans call or demo
 * activities through a date picker and a time picker, saving them on the server. It also refuses
 * times in the past, hands editing to another screen and closes with an error when its extras are
 * missing. open() signs in, launches the screen with an enquiry and waits until its activity list
 * shows the one activity the server already holds. pickDateAndTime then answers the two pickers in
 * order.
 */
package co.valmera.app

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.base.TutorBaseModel
import co.valmera.app.data.model.enquiry.Enquiry
import co.valmera.app.ui.tutor.enquiry.details.EnquiryDetailsActivity
import co.valmera.app.ui.tutor.enquiry.edit.EditEnquiryActivity
import mc.DatePickerFragment
import mc.TimePickerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class EnquiryDetailsTest : AppTest() {

    /**
     * Read anew on each access, so it reflects what the screen's requests wrote into the server
     * state.
     */
    private val seedEnquiry get() = server.state.getAsJsonArray("enquiries")[0].asJsonObject

    private fun open(): EnquiryDetailsActivity {
        signIn(1)
        // The screen reads the enquiry, the current tutor and the editable flag from these extras.
        val enquiry = Enquiry().apply {
            id = 30; name = "Priya Nair"; mobile = "919800000030"; subject = "Class 10 Maths"
            source = "Walk-in"; status = "open"; notes = "Prefers evening batches"
        }
        val screen = launch<EnquiryDetailsActivity>(Intent(app, EnquiryDetailsActivity::class.java)
            .putExtra("param_enquiry", enquiry).putExtra("PARAM_CURRENT_TUTOR", TutorBaseModel())
            .putExtra("PARAM_IS_EDITABLE", true))
        waitUntil { screen.findViewById<RecyclerView>(R.id.lbb_enquiry_activity).adapter!!.itemCount == 1 }
        return screen
    }

    private fun pickDateAndTime(screen: AppCompatActivity, day: Calendar, hour: Int, minute: Int) {
        // The date picker comes first and the time picker only appears after the date is
        // confirmed, so the two waits must stay in this order.
        waitUntil { screen.supportFragmentManager.findFragmentByTag(DatePickerFragment.TAG)?.isAdded == true }
        val date = (screen.supportFragmentManager.findFragmentByTag(DatePickerFragment.TAG) as DatePickerFragment).dialog as DatePickerDialog
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { screen.supportFragmentManager.findFragmentByTag(TimePickerFragment.TAG)?.isAdded == true }
        val time = (screen.supportFragmentManager.findFragmentByTag(TimePickerFragment.TAG) as TimePickerFragment).dialog as TimePickerDialog
        time.updateTime(hour, minute)
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun detailsShowAndADemoTomorrowIsPlannedOnTheServer() {
        val screen = open()
        assertEquals("Priya Nair", screen.supportActionBar!!.title)
        assertEquals("Open", screen.findViewById<TextView>(R.id.tv_title_status).text.toString())
        assertEquals("Prefers evening batches", screen.findViewById<TextView>(R.id.tv_subtitle_notes).text.toString())
        val list = screen.findViewById<RecyclerView>(R.id.lbb_enquiry_activity)
        assertEquals(View.VISIBLE, list.visibility)

        screen.findViewById<View>(R.id.btn_demo).performClick()
        // Tomorrow at 11:00 always lies in the future, so the screen accepts it.
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        pickDateAndTime(screen, tomorrow, 11, 0)
        // Two items: the existing activity and the planned demo at index 1.
        waitUntil { list.adapter!!.itemCount == 2 }
        val planned = seedEnquiry.getAsJsonArray("activities")[1].asJsonObject
        assertEquals("demo", planned.get("type").asString)
        // The time is stored in a date-time string ending with the chosen time, so hour 11 and
        // minute 0 give T11:00:00.
        assertTrue(planned.get("endTime").asString.endsWith("T11:00:00"))
        // Robolectric does no layout pass here by itself; measuring and laying out the list
        // creates the view holder read below.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        assertEquals("Demo", list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.tv_activity_type).text.toString())

        screen.onBackPressed()
        // Backing out reports RESULT_OK to the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun aPastTimeIsRefused() {
        val screen = open()
        screen.findViewById<View>(R.id.btn_call).performClick()
        // Today at 00:00 is earlier than the current time, so the screen shows its alert toast and
        // plans nothing.
        pickDateAndTime(screen, Calendar.getInstance(), 0, 0)
        assertEquals("Enquiry time alert msg", ShadowToast.getTextOfLatestToast())
        // Still only the activity that was there before.
        assertEquals(1, seedEnquiry.getAsJsonArray("activities").size())
    }

    @Test
    fun editSavesTheEnquiry() {
        val screen = open()
        // The edit menu item starts the edit screen; the test captures that intent and launches it
        // by hand.
        shadowOf(screen).clickMenuItem(R.id.item_edit)
        val started = nextStarted(screen)!!
        val edit = launch<EditEnquiryActivity>(started)
        edit.findViewById<EditText>(R.id.et_subject).setText("Class 10 Science")
        edit.findViewById<View>(R.id.btn_save).performClick()
        waitUntil { edit.isFinishing }
        assertEquals("Class 10 Science", seedEnquiry.get("subject").asString)

        // Hands the edit screen's result back to the details screen, which then shows the new
        // subject.
        shadowOf(screen).receiveResult(started, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        assertEquals("Class 10 Science", screen.findViewById<TextView>(R.id.tv_subject).text.toString())
    }

    @Test
    fun missingExtrasShowAnError() {
        signIn(1)
        // Launched with no extras at all, so the screen shows the error toast and finishes.
        val screen = launch<EnquiryDetailsActivity>(EnquiryDetailsActivity::class.java)
        assertEquals("Enquiry display error", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }
}
