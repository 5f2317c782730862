/*
 * Checks ImportTestTimelineActivity, which takes a TestFolderListItem and a parent folder id and
 * lets a tutor set a start time and an attempt count before saving the test into that folder. The
 * usual step is to tap a row, idle the main looper so its sheet or dialog shows, then choose
 * inside it. pick and sheetText both read ShadowDialog.getLatestDialog, so each must run right
 * after the dialog it targets has opened. The saved entry is read back from the server's freeTests
 * array, and the test type decides whether an optional section is shown.
 */
package co.valmera.app

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import co.valmera.app.data.model.freeresources.TestFolderListItem
import co.valmera.app.ui.common.freeresources.freetest.addtests.ImportTestTimelineActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import utils.AppConstants
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ImportTestTest : AppTest() {

    /**
     * attempts fills noOfAttempts, where -1 reads as Unlimited, and testType fills typeOfTest,
     * which decides whether the optional section shows.
     */
    private fun importScreen(attempts: Int?, testType: Int? = null): ImportTestTimelineActivity = launch(
        Intent(app, ImportTestTimelineActivity::class.java)
            .putExtra("param_test_folder_list_item", TestFolderListItem().apply {
                id = "77"; name = "Fractions test"; type = "test"; noOfAttempts = attempts; typeOfTest = testType
            })
            .putExtra("param_test_parent_folder_id", "30"))

    /** Picks a day and a time in the date and time dialogs the time sheet opens. */
    private fun pick(day: Int, hour: Int) {
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            // Year and month are fixed; the test later asserts only the day of month and the hour
            // of the saved start.
            updateDate(2026, Calendar.DECEMBER, day)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // The time dialog opens only after the date dialog's OK has been handled on the main
        // looper, so idling comes before getLatestDialog can return it.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).run {
            // Minutes are always 0, so an hour of 9 means 9:00.
            updateTime(hour, 0)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
    }

    /** The view in a shown sheet that reads the text. */
    private fun sheetText(text: String): View =
        ShadowDialog.getLatestDialog().window!!.decorView.let { root -> root.findViewsWithText(text) }

    private fun View.findViewsWithText(text: String): View {
        val found = ArrayList<View>()
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the given string, ignoring case;
        // first() throws if nothing matches, failing the test at that step.
        findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        return found.first()
    }

    @Test
    fun scheduleAndAttemptsAreSavedThenTheSaveSheetShows() {
        signIn(1)
        val screen = importScreen(2)
        screen.findViewById<View>(R.id.ll_time)!!.performClick()
        // Idling lets the time sheet appear before its Select time row is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        sheetText(screen.getString(R.string.select_time)).performClick()
        pick(20, 9)
        screen.findViewById<View>(R.id.ll_attempts)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Choosing 3 replaces the 2 passed in, proving that the sheet's choice is what gets saved.
        sheetText("3").performClick()
        assertEquals("3", screen.findViewById<TextView>(R.id.tv_attempts)!!.text.toString())
        screen.findViewById<View>(R.id.btn_save)!!.performClick()
        waitUntil { shadowOf(screen).resultCode == Activity.RESULT_OK }
        // The entry with a testId field is the one just saved.
        val saved = server.state.getAsJsonArray("freeTests").map { it.asJsonObject }.first { it.has("testId") }
        assertEquals("77", saved.get("testId").asString)
        assertEquals("30", saved.get("folderId").asString)
        assertEquals(3, saved.get("noOfAttempts").asInt)
        // The epoch start is turned back into calendar fields in the default time zone, the same
        // zone the pickers set them in, so day 20 and hour 9 read back unchanged.
        val start = Calendar.getInstance().apply { timeInMillis = saved.get("epochStartTime").asLong }
        assertEquals(20, start.get(Calendar.DAY_OF_MONTH))
        assertEquals(9, start.get(Calendar.HOUR_OF_DAY))
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_message) != null }
        assertEquals("Test imported successfully", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_message).text.toString())
    }

    @Test
    fun unlimitedAttemptsShowAsUnlimited() {
        signIn(1)
        // An attempt count of -1 is the one shown as Unlimited.
        val screen = importScreen(-1)
        assertEquals("Unlimited", screen.findViewById<TextView>(R.id.tv_attempts)!!.text.toString())
    }

    @Test
    fun optionalSectionIsHiddenForATbCmsTestAndShownForAClpCmsTest() {
        signIn(1)
        // The attempts are the same and only typeOfTest differs, so the section's visibility
        // depends on the test type alone.
        val tbCms = importScreen(2, AppConstants.OnlineTestType.TB_CMS.value)
        assertEquals(View.GONE, tbCms.findViewById<View>(R.id.optional_section)!!.visibility)
        val clpCms = importScreen(2, AppConstants.OnlineTestType.CLP_CMS.value)
        assertEquals(View.VISIBLE, clpCms.findViewById<View>(R.id.optional_section)!!.visibility)
    }
}
