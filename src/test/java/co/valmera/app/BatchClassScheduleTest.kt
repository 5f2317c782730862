/*
 * Tests a batch's weekly class schedule: adding a class on a day tab, editing a class's times, and
 * refusing an end time before the start. Times are set through the real time picker dialog, the
 * way a person would. Outcomes are checked in the timings the server stored and in the batch
 * overview. Day tabs are found by their tabId, where the tests use 0 for Sunday and 1 for Monday.
 */
package co.valmera.app

import android.app.Activity
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import co.valmera.app.data.model.batch.overview.Timing
import co.valmera.app.ui.tutor.batchTimings.BatchClassesFragment
import co.valmera.app.ui.tutor.batchTimings.BatchTimingActivity
import co.valmera.app.ui.tutor.createclass.CreateClassActivity
import co.valmera.app.ui.tutor.createclass.UpdateClassActivity
import com.google.gson.Gson
import k9.BottomSheetHelper
import mc.TimePickerFragment
import of.BatchOverviewFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BatchClassScheduleTest : AppTest() {

    /**
     * Reads a timing straight from the server's state, so assertions see what was saved rather
     * than what a screen shows.
     */
    private fun seedTiming(index: Int) = server.state.getAsJsonArray("batchTimings")[index].asJsonObject

    /** Picks a time in the picker the row opens, as a person sets the clock and taps OK. */
    private fun pickTime(activity: AppCompatActivity, rowId: Int, hour: Int, minute: Int) {
        // Tapping the row opens the picker under TimePickerFragment.TAG. The helper waits for it
        // before setting the clock and pressing OK. It then waits for the fragment to be removed,
        // so a second pick on the same screen cannot find the old dialog under the same tag.
        activity.findViewById<ViewGroup>(rowId)!!.performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag(TimePickerFragment.TAG)?.isAdded == true }
        val picker = activity.supportFragmentManager.findFragmentByTag(TimePickerFragment.TAG) as TimePickerFragment
        val dialog = picker.dialog as TimePickerDialog
        dialog.updateTime(hour, minute)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag(TimePickerFragment.TAG) == null }
    }

    /** The tutor's class schedule of batch ABC123, with leave to change it. */
    private fun openSchedule(): BatchTimingActivity {
        signIn(1)
        // The owner and permission extras are what let the screen offer its create and edit
        // controls; PARAM_HAS_EDIT_PERM is 1 here.
        return launch(Intent(app, BatchTimingActivity::class.java)
            .putExtra("PARAM_BATCH_CODE", "ABC123").putExtra("PARAM_BATCH_NAME", "Algebra 101")
            .putExtra("PARAM_COURSE_ID", 5).putExtra("PARAM_BATCH_ID", 11)
            .putExtra("PARAM_BATCH_OWNER_ID", 101).putExtra("PARAM_BATCH_OWNER_UID", 1)
            .putExtra("PARAM_BATCH_OWNER_NAME", "Tara Singh").putExtra("PARAM_HAS_EDIT_PERM", 1))
    }

    @Test
    fun aClassAddedOnTheSundayTabShowsOnSundayInTheOverview() {
        val schedule = openSchedule()
        // Chosen by tabId rather than by pager position; 0 is the Sunday tab.
        val sunday = schedule.supportFragmentManager.fragments.first { (it as BatchClassesFragment).tabId == 0 }
        sunday.requireView().findViewById<android.view.View>(R.id.fabCreateClass)!!.performClick()
        // The create screen is launched from the intent the schedule asked to start. This carries
        // the batch extras across.
        val create = launch<CreateClassActivity>(nextStarted(schedule)!!)
        pickTime(create, R.id.llStartTime, 8, 0)
        pickTime(create, R.id.llEndTime, 9, 0)
        create.findViewById<android.view.View>(R.id.btnSave)!!.performClick()
        waitUntil { create.isFinishing }

        val hub = launch<AppCompatActivity>(batchDetailsIntent().putExtra("PARAM_BATCH_CODE", "ABC123"))
        val overview = { hub.supportFragmentManager.fragments.filterIsInstance<BatchOverviewFragment>().firstOrNull()?.view }
        // Waits for three lines in the overview's list. The test expects the third, index 2, to be
        // the new Sunday class shown as 08:00:00–09:00:00 with a trailing space.
        waitUntil { overview()?.findViewById<ViewGroup>(R.id.layout_items)?.childCount == 3 }
        val lines = overview()!!.findViewById<ViewGroup>(R.id.layout_items)!!
        assertEquals("Sun 08:00:00–09:00:00 ", (lines.getChildAt(2) as TextView).text.toString())
    }

    @Test
    fun tutorEditsMondaysClassToTenToEleven() {
        val schedule = openSchedule()
        // Moving the pager to page 1 brings up the Monday tab before its fragment is looked up.
        schedule.findViewById<ViewPager>(R.id.viewPager)!!.currentItem = 1
        val monday = schedule.supportFragmentManager.fragments.first { (it as BatchClassesFragment).tabId == 1 }
        val list = monday.requireView().findViewById<RecyclerView>(R.id.rvBatchTiming)!!
        // Both counts must be 1: the row has to be laid out as a child view before its options
        // button can be clicked.
        waitUntil { list.adapter?.itemCount == 1 && list.childCount == 1 }
        list.getChildAt(0).findViewById<android.view.View>(R.id.ivOptions)!!.performClick()
        // The options sheet lives in the tab's child fragment manager. Its first child view is
        // tapped as the edit option.
        waitUntil { monday.childFragmentManager.findFragmentByTag(BottomSheetHelper.OptionsSheet.TAG)?.view != null }
        val sheet = monday.childFragmentManager.findFragmentByTag(BottomSheetHelper.OptionsSheet.TAG)!!
        (sheet.requireView() as ViewGroup).getChildAt(0).performClick()

        val edit = launch<UpdateClassActivity>(nextStarted(schedule)!!)
        pickTime(edit, R.id.llStartTime, 10, 0)
        pickTime(edit, R.id.llEndTime, 11, 0)
        edit.findViewById<android.view.View>(R.id.btnSave)!!.performClick()
        waitUntil { edit.isFinishing }
        assertEquals("Class uploaded successfully", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(edit).resultCode)
        // The first stored timing now reads 10:00:00 to 11:00:00, so the edit reached the server
        // and not only the screen.
        assertEquals("10:00:00", seedTiming(0).get("start").asString)
        assertEquals("11:00:00", seedTiming(0).get("end").asString)
    }

    @Test
    fun anEndBeforeTheStartIsRefused() {
        signIn(1)
        val timing = Gson().fromJson(seedTiming(0), Timing::class.java)
        // The timing is parsed from the stored JSON with Gson and passed as PARAM_TIMING, so the
        // edit screen opens on an existing class without the schedule.
        val edit = launch<UpdateClassActivity>(Intent(app, UpdateClassActivity::class.java)
            .putExtra("PARAM_BATCH_CODE", "ABC123").putExtra("PARAM_BATCH_ID", 11)
            .putExtra("PARAM_COURSE_ID", 5).putExtra("PARAM_TIMING", timing))
        pickTime(edit, R.id.llStartTime, 10, 0)
        pickTime(edit, R.id.llEndTime, 9, 0)
        edit.findViewById<android.view.View>(R.id.btnSave)!!.performClick()
        assertEquals("End time should be after start time", ShadowToast.getTextOfLatestToast())
        // No request to timing/1 and an unchanged start of 09:00:00 show that the order check
        // stops the save before any upload.
        assertEquals(0, requests("timing/1"))
        assertEquals("09:00:00", seedTiming(0).get("start").asString)
    }
}
