/*
 * Drives the tutor's create-event screen under Robolectric: filling the name, choosing batches
 * through the multi-item picker, and setting the time through a date dialog followed by a time
 * dialog, then tapping done. Every test starts from open(). Successes are checked against the
 * events array in server.state, and refusals by the snackbar or toast text and by
 * requests("events") staying at zero. The picker's answer is passed back by hand with
 * receiveResult, because Robolectric only records activities that are started and does not run
 * them.
 */
package co.valmera.app

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ui.common.utils.multiitemselector.SelectMultiItemActivity
import co.valmera.app.ui.tutor.home.timetable.create.CreateEventActivity
import mc.DatePickerFragment
import mc.TimePickerFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class CreateEventTest : AppTest() {

    /**
     * The default intent carries no extras, so the screen opens in create mode rather than update
     * mode. It signs in as user 1 before launching, so the screen starts with that session.
     */
    private fun open(intent: Intent = Intent(app, CreateEventActivity::class.java)): CreateEventActivity {
        signIn(1)
        return launch(intent)
    }

    /**
     * Finds the event with this id in server.state's events array. If no event matches, first
     * throws and the test fails.
     */
    private fun event(id: Int) = server.state.getAsJsonArray("events").map { it.asJsonObject }.first { it.get("id").asInt == id }

    private fun snackbarText(activity: Activity): String {
        // The snackbar appears after the click is handled, so the code waits for its text view
        // first. Once the wait ends, the !! below holds.
        waitUntil { activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        return activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)!!.text.toString()
    }

    /** Taps the time field and sets the date, then the time, in the pickers it opens, as a person taps OK. */
    private fun pickDateTime(activity: AppCompatActivity, day: Calendar, hour: Int, minute: Int) {
        activity.findViewById<View>(R.id.tvSelectTime)!!.performClick()
        // The date picker fragment is added asynchronously, so the code waits for isAdded before
        // casting its dialog.
        waitUntil { activity.supportFragmentManager.findFragmentByTag(DatePickerFragment.TAG)?.isAdded == true }
        val datePicker = (activity.supportFragmentManager.findFragmentByTag(DatePickerFragment.TAG) as DatePickerFragment).dialog as DatePickerDialog
        // Calendar.MONTH is zero-based and updateDate also takes a zero-based month, so the value
        // is passed as it is.
        datePicker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The time picker appears only after OK is tapped on the date dialog, so the date has to
        // be confirmed first.
        waitUntil { activity.supportFragmentManager.findFragmentByTag(TimePickerFragment.TAG)?.isAdded == true }
        val timePicker = (activity.supportFragmentManager.findFragmentByTag(TimePickerFragment.TAG) as TimePickerFragment).dialog as TimePickerDialog
        timePicker.updateTime(hour, minute)
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Drains the main looper so the screen has handled the chosen time before the caller
        // asserts, whether that means updating the label or showing the refusal toast.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun tutorCreatesADoubtClassForTwoBatches() {
        val screen = open()
        screen.findViewById<EditText>(R.id.etEventName)!!.setText("Doubt class")
        screen.findViewById<View>(R.id.tvSelectBatch)!!.performClick()
        var pick: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        // Keeps the first started-for-result intent in pick from inside the wait. Robolectric
        // removes that entry once it is read, so it is read only once.
        waitUntil { shadowOf(screen).nextStartedActivityForResult?.also { pick = it } != null }
        // receiveResult below matches the result by this intent, so 1234 is the request code the
        // screen gets back.
        assertEquals(1234, pick!!.requestCode)

        val picker = launch<SelectMultiItemActivity>(pick!!.intent)
        val list = picker.findViewById<RecyclerView>(R.id.rvItems)!!
        // User 1 is expected to see exactly two batches, and the wait covers the list loading
        // asynchronously.
        waitUntil { list.childCount == 2 }
        (0 until 2).forEach { list.getChildAt(it).findViewById<CheckBox>(R.id.cbItem)!!.performClick() }
        picker.findViewById<View>(R.id.btnDone)!!.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // Delivers the picker's result code and intent to the create screen as if the picker had
        // returned.
        shadowOf(screen).receiveResult(pick!!.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // The chosen batch names are joined with a comma and a space, in list order.
        assertEquals("Algebra 101, Geometry 204", screen.findViewById<TextView>(R.id.tvSelectBatch)!!.text.toString())

        // Using tomorrow means 17:30 is always in the future, so the past-time check passes.
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DATE, 1) }
        pickDateTime(screen, tomorrow, 17, 30)
        screen.findViewById<View>(R.id.btnDone)!!.performClick()
        waitUntil { screen.isFinishing }
        assertEquals("Event created successfully", ShadowToast.getTextOfLatestToast())
        // The created event is expected to be given id 2.
        val created = event(2)
        assertEquals("Doubt class", created.get("name").asString)
        // batchIds is compared as JSON text, so the order and the numeric form both count: [11,12]
        // for the two batches ticked above.
        assertEquals("[11,12]", created.get("batchIds").toString())
        // the picker sets the hour and minute; the seconds stay as the clock had them
        assertEquals(String.format("%tF 17:30", tomorrow), created.get("eventTime").asString.substring(0, 16))
    }

    @Test
    fun tutorRenamesAnEvent() {
        // Update mode. The extras carry the current name, the display date and the 12-hour time,
        // and PARAM_EVENT_ID 1 selects the event that will be changed.
        val screen = open(Intent(app, CreateEventActivity::class.java).putExtra("PARAM_IS_UPDATING", true)
            .putExtra("PARAM_BATCH_NAME", "Algebra 101").putExtra("PARAM_EVENT_NAME", "Parent meeting")
            .putExtra("PARAM_EVENT_DATE", "15 Jan 2027").putExtra("PARAM_EVENT_TIME", "05:30 PM").putExtra("PARAM_EVENT_ID", 1))
        screen.findViewById<EditText>(R.id.etEventName)!!.setText("Parent meeting in the hall")
        screen.findViewById<View>(R.id.btnDone)!!.performClick()
        waitUntil { screen.isFinishing }
        assertEquals("Event updated successfully", ShadowToast.getTextOfLatestToast())
        assertEquals("Parent meeting in the hall", event(1).get("name").asString)
        // The unchanged date and time reach the server rebuilt from the display strings: 15 Jan
        // 2027 and 05:30 PM become 2027-01-15 17:30:00.
        assertEquals("2027-01-15 17:30:00", event(1).get("eventTime").asString)
    }

    @Test
    fun savingWithNoBatchAsksForOne() {
        val screen = open()
        // The name is filled, so the missing batch is what causes the refusal.
        screen.findViewById<EditText>(R.id.etEventName)!!.setText("Doubt class")
        screen.findViewById<View>(R.id.btnDone)!!.performClick()
        assertEquals("Select batch!", snackbarText(screen))
        // Zero requests to events shows that validation stopped the save before any call was made.
        assertEquals(0, requests("events"))
    }

    @Test
    fun savingWithNoNameIsRefused() {
        val screen = open()
        // With nothing filled, the name message is the one shown, so the name is checked before
        // the batch.
        screen.findViewById<View>(R.id.btnDone)!!.performClick()
        assertEquals("Name cannot be empty", snackbarText(screen))
        assertEquals(0, requests("events"))
    }

    @Test
    fun aPastTimeIsRefused() {
        val screen = open()
        // Today at 00:00 has already passed at any time after midnight, so the screen refuses it.
        pickDateTime(screen, Calendar.getInstance(), 0, 0)
        assertEquals("Event time after current time", ShadowToast.getTextOfLatestToast())
        // The label keeps its placeholder, which shows that the rejected time was not kept.
        assertEquals("Select time", screen.findViewById<TextView>(R.id.tvSelectTime)!!.text.toString())
    }
}
