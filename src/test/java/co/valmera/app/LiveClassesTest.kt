/*
 * Runs the live class screen through the ways a tutor creates, schedules, edits, duplicates and
 * cancels a class, checking what the test server's state holds afterwards and which screen or
 * message follows. The helpers open the screen through its intent factories and wait for the
 * server's data to appear. They pick dates and times through the real picker dialogs found in the
 * fragment manager, and they read the snackbars, toasts and alerts the screen raises. Course
 * classes need the organisation's settings and details turned on, which enableCourseClasses writes
 * to the server and the data manager before launch. A refusal is checked by its message and by the
 * request counts staying at zero.
 */
package co.valmera.app

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import co.valmera.app.data.model.liveClasses.courseList.LiveCourseModel
import co.valmera.app.ui.antmedia.ui.session.activities.SessionPreviewActivity
import co.valmera.app.ui.common.liveClasses.AgoraLiveClassesActivity
import com.google.gson.JsonObject
import mc.DatePickerFragment
import mc.TimePickerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class LiveClassesTest : AppTest() {

    /**
     * Reads sessions straight from the server's state, so each call sees what the server holds at
     * that moment.
     */
    private fun sessions() = server.state.getAsJsonArray("liveSessions").map { it.asJsonObject }

    /**
     * Returns null when no session has the id, which is how a deletion is checked.
     */
    private fun session(id: Int) = sessions().firstOrNull { it.get("id").asInt == id }

    /** A new class for batch 11 (Algebra 101), opened as its factory opens it, once the batch's data has arrived. */
    private fun openBatchClass(userId: Int = 1): AgoraLiveClassesActivity {
        signIn(userId)
        val screen = launch<AgoraLiveClassesActivity>(
            AgoraLiveClassesActivity.createLiveClassIntent(app, "3", "11", 1, null, false, false))
        // The student count arrives with the batch's data, so once this text reads 2 students for
        // batch 11, the screen is ready for input.
        waitUntil { text(screen, R.id.tvGoLiveWithStudents) == "Go live with 2 students" }
        return screen
    }

    /** The organisation allows classes for several courses with an end time (and on its live services), as its settings say. */
    private fun enableCourseClasses() {
        server.state.getAsJsonObject("orgSettings").addProperty("isMultipleLiveClassEnabled", 1)
        // The stored settings come from a fresh fetch, so they carry the change made on the server
        // just above.
        dataManager.setOrgSettingsResponse(dataManager.fetchOrgSettings("a1b2c3d4e5f60718", "UTC").blockingFirst())
        // The change is made on a deep copy, so the server's own org record keeps its value; only
        // the data manager's copy turns the service on for courses.
        val org = server.state.getAsJsonObject("org").deepCopy().apply { addProperty("mmServiceEnabledOnCourses", 1) }
        dataManager.setOrgDetailsJson(org.toString())
    }

    /** Session 321, a scheduled class for several courses, opened for an edit once its data has arrived. */
    private fun openCourseClass(): AgoraLiveClassesActivity {
        signIn(1)
        enableCourseClasses()
        // The params name the entity type and a single course id, 32, as JSON text, which is the
        // form the factory takes.
        val params = JsonObject().apply {
            addProperty("entityType", "multiple courses")
            add("entityIds", com.google.gson.JsonArray().apply { add("32") })
        }
        val screen = launch<AgoraLiveClassesActivity>(AgoraLiveClassesActivity.createFromSessionId(app, 321, params.toString(), true))
        // Session 321's title appearing means its data has arrived for the edit.
        waitUntil { text(screen, R.id.etTitle) == "Orientation" }
        return screen
    }

    private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    private fun click(screen: Activity, id: Int) = screen.findViewById<android.view.View>(id).performClick()

    private fun snackbarText(screen: Activity): String {
        // The snackbar appears some time after the action, so its text is read only once the view
        // exists.
        waitUntil { screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        return screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()
    }

    private fun pickDate(screen: AppCompatActivity, day: Calendar) {
        click(screen, R.id.llStartDateSelector)
        // The picker fragment is shown asynchronously, so its dialog is read only after the
        // fragment is added.
        waitUntil { screen.supportFragmentManager.findFragmentByTag(DatePickerFragment.TAG)?.isAdded == true }
        val picker = (screen.supportFragmentManager.findFragmentByTag(DatePickerFragment.TAG) as DatePickerFragment).dialog as DatePickerDialog
        // The date is set on the dialog and confirmed with its OK button, so the screen's own date
        // listener runs, just as it would for a tap.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Sets the time in the time picker now open, as a person taps OK. */
    private fun pickTime(screen: AppCompatActivity, hour: Int, minute: Int) {
        // Nothing here opens the picker: the screen opens it itself after a date is picked, or
        // after the end time selector is clicked.
        waitUntil { (screen.supportFragmentManager.findFragmentByTag(TimePickerFragment.TAG) as? TimePickerFragment)?.dialog?.isShowing == true }
        val picker = (screen.supportFragmentManager.findFragmentByTag(TimePickerFragment.TAG) as TimePickerFragment).dialog as TimePickerDialog
        picker.updateTime(hour, minute)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waiting for the fragment to leave makes sure that a later lookup by this tag finds a new
        // picker, not this one while it closes.
        waitUntil { screen.supportFragmentManager.findFragmentByTag(TimePickerFragment.TAG) == null }
    }

    /**
     * Gives the current clock time one day ahead; the tests then set the hour and minute and zero
     * the seconds and milliseconds to get the exact time they expect.
     */
    private fun tomorrow() = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }

    private fun confirmAlert() {
        // Confirms the latest alert through its positive button.
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.btn_positive).performClick()
    }

    @Test
    fun aBatchClassScheduledForTomorrowIsOnTheServer() {
        val screen = openBatchClass()
        screen.findViewById<TextView>(R.id.etTitle).text = "Algebra revision"
        // With the schedule switch on, the go-live button schedules the class instead of starting
        // it now.
        click(screen, R.id.switchSchedule)
        pickDate(screen, tomorrow())
        pickTime(screen, 10, 0)
        click(screen, R.id.btnGoLive)
        waitUntil { screen.isFinishing }
        assertEquals("Live class is scheduled", ShadowToast.getTextOfLatestToast())
        val made = sessions().first { it.get("title").asString == "Algebra revision" }
        // The picker sets only the hour and minute, so the expected value is tomorrow at
        // 10:00:00.000 local time, and the server must hold exactly that epoch millisecond value.
        val at = tomorrow().apply { set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        assertEquals(at.timeInMillis, made.get("scheduleTime").asLong)
        // entityId 11 is the batch that was passed to the factory as "11".
        assertEquals(11, made.get("entityId").asInt)
        assertEquals("scheduled", made.get("status").asString)
    }

    @Test
    fun goLiveNowOpensTheTutorsPreview() {
        val screen = openBatchClass()
        screen.findViewById<TextView>(R.id.etTitle).text = "Algebra revision"
        click(screen, R.id.btnGoLive)
        var next: Intent? = null
        // The next screen starts only after the server answers, so the test polls for it; the new
        // session is then found by its title so the ids can be compared.
        waitUntil { next = nextStarted(screen); next != null }
        val made = sessions().first { it.get("title").asString == "Algebra revision" }
        assertEquals("co.valmera.app.ui.antmedia.ui.session.activities.SessionPreviewActivity", next!!.component!!.className)
        assertEquals(made.get("id").asString, next!!.getStringExtra("LIVE_SESSION_ID"))
        assertEquals("Algebra revision", next!!.getStringExtra("PARAM_TITLE"))
        assertEquals(3, next!!.getIntExtra("PARAM_TYPE", -1))
        assertTrue(screen.isFinishing)
        // Start on the preview: the tutor enters the room as the tutor and starts the class
        grantRoomPermissions()
        // The preview is built from the started intent, so it gets the same session id, title and
        // type.
        val preview = Robolectric.buildActivity(SessionPreviewActivity::class.java, next).setup()
        preview.get().findViewById<TextView>(R.id.btnStart).performClick()
        val room = nextStarted(preview.get())!!
        preview.pause()
        assertTrue(room.getBooleanExtra("PARAM_IS_TUTOR", false))
        launch<Activity>(room)
        // Opening the room as the tutor starts the class, so exactly one start request for the new
        // session is expected.
        waitUntil { requests("live-sessions/${made.get("id").asString}/start") == 1 }
    }

    @Test
    fun withoutLiveCreditsTheClassAsksForARecharge() {
        // User 5 has no live credits left: the screen offers a recharge, creates no session and
        // starts nothing.
        val screen = openBatchClass(userId = 5)
        screen.findViewById<TextView>(R.id.etTitle).text = "Algebra revision"
        click(screen, R.id.btnGoLive)
        assertEquals("Your live class credits are over. Recharge to go live.", snackbarText(screen))
        assertEquals("Recharge now", screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_action).text.toString())
        assertNull(nextStarted(screen))
        assertTrue(sessions().none { it.get("title").asString == "Algebra revision" })
    }

    @Test
    fun anEditMovesTheScheduledClass() {
        signIn(1)
        // Opening session 320 with the sixth argument false loads it for an edit, which the test
        // sees from its title and from the button reading Update schedule.
        val screen = launch<AgoraLiveClassesActivity>(AgoraLiveClassesActivity.createLiveClassIntent(app, "4", "320", 1, null, false, false))
        waitUntil { text(screen, R.id.etTitle) == "Weekly doubt clinic" }
        assertEquals("Update schedule", text(screen, R.id.btnGoLive))
        screen.findViewById<TextView>(R.id.etTitle).text = "Weekly doubt clinic (moved)"
        pickDate(screen, tomorrow())
        pickTime(screen, 11, 30)
        click(screen, R.id.btnGoLive)
        // The move raises an alert first; the test confirms it and then waits for the screen to
        // close.
        confirmAlert()
        waitUntil { screen.isFinishing }
        val moved = session(320)!!
        assertEquals("Weekly doubt clinic (moved)", moved.get("title").asString)
        val at = tomorrow().apply { set(Calendar.HOUR_OF_DAY, 11); set(Calendar.MINUTE, 30); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        assertEquals(at.timeInMillis, moved.get("scheduleTime").asLong)
        // There are still two sessions, so the edit changed 320 in place rather than adding a
        // session.
        assertEquals(2, sessions().size)
    }

    @Test
    fun aDuplicateIsANewSessionBesideTheFirst() {
        signIn(1)
        // This is the same session with the sixth argument true: the button reads Schedule, and
        // saving adds a copy.
        val screen = launch<AgoraLiveClassesActivity>(AgoraLiveClassesActivity.createLiveClassIntent(app, "4", "320", 1, null, true, false))
        waitUntil { text(screen, R.id.etTitle) == "Weekly doubt clinic" && text(screen, R.id.btnGoLive) == "Schedule" }
        click(screen, R.id.btnGoLive)
        waitUntil { screen.isFinishing }
        assertEquals("Live class is scheduled", ShadowToast.getTextOfLatestToast())
        val copies = sessions().filter { it.get("title").asString == "Weekly doubt clinic" }
        assertEquals(2, copies.size)
        // The copy keeps session 320's schedule time and course ids.
        assertEquals(copies[0].get("scheduleTime").asLong, copies[1].get("scheduleTime").asLong)
        assertEquals(copies[0].getAsJsonArray("courseIds"), copies[1].getAsJsonArray("courseIds"))
    }

    @Test
    fun cancellingAScheduledClassRemovesIt() {
        signIn(1)
        val screen = launch<AgoraLiveClassesActivity>(AgoraLiveClassesActivity.createLiveClassIntent(app, "4", "320", 1, null, false, false))
        waitUntil { text(screen, R.id.etTitle) == "Weekly doubt clinic" }
        click(screen, R.id.tvCancelClass)
        confirmAlert()
        waitUntil { screen.isFinishing }
        assertEquals("Live class is deleted", ShadowToast.getTextOfLatestToast())
        assertNull(session(320))
    }

    @Test
    fun anEmptyTitleKeepsTheButtonGrey() {
        val screen = openBatchClass()
        val button = screen.findViewById<TextView>(R.id.btnGoLive)
        // With no title, the button is drawn in the grey colour, and a click sends no request and
        // leaves the screen open.
        assertEquals(ContextCompat.getColor(screen, R.color.grayE5), (button.background as ColorDrawable).color)
        button.performClick()
        waitUntil { true }
        assertEquals(0, requests("live/sessions"))
        assertFalse(screen.isFinishing)
    }

    @Test
    fun aPastTimeIsRefused() {
        val screen = openBatchClass()
        screen.findViewById<TextView>(R.id.etTitle).text = "Algebra revision"
        click(screen, R.id.switchSchedule)
        // Today at 00:00 has already passed, so the screen refuses the time as soon as it is
        // picked, before any click; the click after that sends no request either.
        pickDate(screen, Calendar.getInstance())
        pickTime(screen, 0, 0)
        assertEquals("Class time should be after current time", snackbarText(screen))
        click(screen, R.id.btnGoLive)
        waitUntil { true }
        assertEquals(0, requests("live/sessions"))
    }

    @Test
    fun anEndBeforeTheStartIsRefused() {
        signIn(1)
        enableCourseClasses()
        // This opens a new class for course 30, which has 40 students once its data loads.
        val screen = launch<AgoraLiveClassesActivity>(AgoraLiveClassesActivity.createScheduledIntent(
            app, "4", "30", 1, "Algebra video course", 0, "test", false))
        waitUntil { text(screen, R.id.tvGoLiveWithStudents) == "Go live with 40 students" }
        pickDate(screen, tomorrow())
        pickTime(screen, 10, 0)
        // The start is tomorrow at 10:00, so an end at 9:00 is refused as soon as it is picked.
        click(screen, R.id.llEndTimeSelector)
        pickTime(screen, 9, 0)
        assertEquals("End time less than start time error", snackbarText(screen))
    }

    @Test
    fun aClassWithoutCoursesIsRefused() {
        val screen = openCourseClass()
        // Course 32 is only in the params, and no course is selected on screen, so Go live stops
        // with a toast before any conflict check request.
        click(screen, R.id.btnGoLive)
        assertEquals("No course selected", ShadowToast.getTextOfLatestToast())
        assertEquals(0, requests("live/sessions/conflicts"))
    }

    @Test
    fun aCourseClassGetsFreeTimesSuggestedWhichARotationCloses() {
        val screen = openCourseClass()
        click(screen, R.id.llAddCourses)
        // The course picker never runs: its result, a list holding course 32 marked as selected,
        // is handed back to the screen as if it had been chosen.
        val course = LiveCourseModel().apply { courseId = 32; name = "Physics"; isSelected = 1 }
        shadowOf(screen).receiveResult(nextStarted(screen), Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra("PARAM_COURSE_LIST", arrayListOf(course)))
        click(screen, R.id.tvSuggestedTime)
        // The sheet is looked up again on every call, because recreating the activity gives it a
        // new fragment manager.
        val sheet = { screen.supportFragmentManager.findFragmentByTag("SuggestedLiveClassTimeBottomSheet") }
        waitUntil { sheet()?.view != null }
        assertEquals("Suggested times", sheet()!!.requireView().findViewById<TextView>(R.id.tvSuggestionTitle).text.toString())
        // The recreated screen's fragment manager holds no fragment under the sheet's tag, so the
        // sheet does not come back after recreation.
        assertNull(recreate(screen).supportFragmentManager.findFragmentByTag("SuggestedLiveClassTimeBottomSheet"))
    }
}
