/*
 * Tests the test-creation wizard, CreateTestActivity. It is opened either from a batch's tests tab
 * or directly with a batch extra. The settings step takes a name and a type. Next then moves to
 * the timings step, the library picker or the practice upload, depending on the type chosen.
 * Results reach the batch hub through receiveResult. The server's batchTests array shows what was
 * created, and toasts and the snackbar show the refusals.
 */
package co.valmera.app

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.ui.common.freeresources.freetest.addtests.AddTestsFragment
import co.valmera.app.ui.tutor.createtest.CreateTestActivity
import com.google.gson.JsonObject
import d9.ResourceStatus
import gh.TestTimingsFragment
import java.io.File
import mc.DatePickerFragment
import mc.TimePickerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.StandInServer

@RunWith(RobolectricTestRunner::class)
class CreateTestTest : AppTest() {

    /** The tutor's batch hub on its tests tab; its add button opens the wizard. */
    private fun openWizard(): Pair<AppCompatActivity, CreateTestActivity> {
        signIn(1)
        // Only AppCompatActivity members are used, so the hub is typed no further.
        val hub = launch<AppCompatActivity>(batchDetailsIntent()
            .putExtra("PARAM_BATCH_CODE", "ABC123").putExtra("param_open_tab", "BatchDetailsTestsFragment"))
        val pager = hub.findViewById<ViewPager>(R.id.view_pager)!!
        // The tab extra should select the tests page, which the test expects at index 3 of the
        // pager.
        waitUntil { pager.adapter != null && pager.currentItem == 3 }
        hub.findViewById<View>(R.id.fab_batch_details).performClick()
        val intent = nextStarted(hub)!!
        assertEquals(CreateTestActivity::class.java.name, intent.component!!.className)
        // The wizard is built from the intent the hub started and taken through its full start-up.
        return hub to Robolectric.buildActivity(CreateTestActivity::class.java, intent).setup().get()
    }

    /**
     * This fills in the name and the type, taps Next, and waits until the timings step is resumed.
     */
    private fun CreateTestActivity.settings(name: String, type: Int) {
        findViewById<EditText>(R.id.et_test_name).setText(name)
        findViewById<View>(type).performClick()
        findViewById<View>(R.id.btn_next).performClick()
        waitUntil { supportFragmentManager.findFragmentByTag(TestTimingsFragment.TAG)?.isResumed == true }
    }

    @Test
    fun offlineTestWithDateAndTimeIsAssignedAndListed() {
        val (hub, wizard) = openWizard()
        wizard.settings("Unit test 1", R.id.rb_offline)
        val timings = wizard.supportFragmentManager.findFragmentByTag(TestTimingsFragment.TAG)!!
        wizard.findViewById<View>(R.id.tv_date).performClick()
        waitUntil { timings.childFragmentManager.findFragmentByTag(DatePickerFragment.TAG)?.isAdded == true }
        (((timings.childFragmentManager.findFragmentByTag(DatePickerFragment.TAG) as DatePickerFragment).dialog) as DatePickerDialog).apply {
            // The month is zero-based, so 11 is December, which matches the "20 Dec 2026" checked
            // below.
            updateDate(2026, 11, 20)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        wizard.findViewById<View>(R.id.tv_time).performClick()
        waitUntil { timings.childFragmentManager.findFragmentByTag(TimePickerFragment.TAG)?.isAdded == true }
        (((timings.childFragmentManager.findFragmentByTag(TimePickerFragment.TAG) as TimePickerFragment).dialog) as TimePickerDialog).apply {
            // 10:30 in 24-hour time is stored as "10:30 AM".
            updateTime(10, 30)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        wizard.findViewById<View>(R.id.btn_submit).performClick()
        waitUntil { wizard.isFinishing }
        assertEquals("Test assigned successfully", ShadowToast.getTextOfLatestToast())
        val created = server.state.getAsJsonArray("batchTests").map { it.asJsonObject }.last()
        assertEquals("Unit test 1", created.get("testName").asString)
        assertEquals("20 Dec 2026, 10:30 AM", created.get("startTime").asString)
        assertEquals(1, created.get("testType").asInt)

        val result = shadowOf(wizard)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals("Unit test 1", result.resultIntent.getParcelableExtra<TestBaseModel>("param_test")!!.testName)
        // If the hub has no recorded start for a result left, the wizard's own intent is used, so
        // the result still reaches the hub.
        shadowOf(hub).receiveResult(shadowOf(hub).nextStartedActivityForResult?.intent ?: wizard.intent, result.resultCode, result.resultIntent)
        // The pager's whole view tree is searched until a row shows the new test's name.
        waitUntil { hub.findViewById<View>(R.id.view_pager).let { pager -> texts(pager).any { it.contains("Unit test 1") } } }
    }

    @Test
    fun libraryPickerListsFoldersAndReturnsTheChosenTest() {
        val (_, wizard) = openWizard()
        // The org details are set after the wizard opens but before Next, so they are in place
        // when the online step is built.
        dataManager.setOrgDetailsJson("{\"buildType\":6}")
        wizard.findViewById<EditText>(R.id.et_test_name).setText("Library test")
        wizard.findViewById<View>(R.id.rb_online).performClick()
        wizard.findViewById<View>(R.id.btn_next).performClick()
        // rv_tests is looked up again on each call, because the folder page shows its own list
        // under the same id.
        val list = { wizard.findViewById<RecyclerView>(R.id.rv_tests) }
        waitUntil { list()?.findViewHolderForAdapterPosition(0) != null }
        val folder = list()!!.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Weekly quizzes", folder.findViewById<TextView>(R.id.tv_folder_name).text.toString())
        assertEquals("1 tests", folder.findViewById<TextView>(R.id.tv_folder_content).text.toString())
        folder.performClick()
        // Both checks are needed: the folder page must be resumed, and its first row must be
        // bound.
        waitUntil { wizard.supportFragmentManager.findFragmentByTag(AddTestsFragment.navigator.folderTag())?.isResumed == true &&
            list()?.findViewHolderForAdapterPosition(0) != null }
        val test = list()!!.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Algebra quiz 1", test.findViewById<TextView>(R.id.tv_name).text.toString())
        test.findViewById<View>(R.id.selector).performClick()
        wizard.findViewById<View>(R.id.btn_select).performClick()
        waitUntil { wizard.supportFragmentManager.findFragmentByTag(TestTimingsFragment.TAG)?.isResumed == true }
        val timings = wizard.supportFragmentManager.findFragmentByTag(TestTimingsFragment.TAG)!!
        // The chosen test's id travels to the timings step in its arguments.
        assertEquals("30", timings.requireArguments().getParcelable<TestBaseModel>("param_test")!!.cmsTestId)
        assertEquals(View.VISIBLE, wizard.findViewById<View>(R.id.layout_cms).visibility)
    }

    @Test
    fun noBatchShowsErrorCreatingTest() {
        signIn(1)
        // Without a batch extra, the wizard shows a toast and finishes at once.
        val wizard = launch<CreateTestActivity>(Intent(app, CreateTestActivity::class.java))
        assertEquals("Error creating test", ShadowToast.getTextOfLatestToast())
        assertTrue(wizard.isFinishing)
    }

    /** The wizard opened on a batch directly, once the batch's owners and subjects have arrived. */
    private fun wizardFor(batch: BatchBaseModel): CreateTestActivity {
        val wizard = launch<CreateTestActivity>(Intent(app, CreateTestActivity::class.java).putExtra("param_batch_details", batch))
        // Both the subjects and the batch settings must have loaded before the wizard is used.
        waitUntil { wizard.viewModel.subjectsResult().value?.status == ResourceStatus.SUCCESS &&
            wizard.viewModel.batchSettingsResult().value?.status == ResourceStatus.SUCCESS }
        return wizard
    }

    @Test
    fun onlineTestInABatchWithNoSubjectsShowsFacultyAccessErrorToANonOwner() {
        // User 5 does not own the batch, so going online with no subjects is refused.
        signIn(5)
        val wizard = wizardFor(BatchBaseModel().apply { batchCode = "GEO204"; batchId = 12; name = "Geometry 204" })
        wizard.findViewById<View>(R.id.rb_online).performClick()
        wizard.findViewById<View>(R.id.btn_next).performClick()
        waitUntil { wizard.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text == "Faculty access error" }
    }

    @Test
    fun aPracticeTestRetriedAfterOneFailedUploadKeepsBothPapers() {
        signIn(1)
        // The flag makes only the first paper2 upload fail, so its retry succeeds.
        var failOnce = true
        server.route("POST upload") { r ->
            val name = r.body.asJsonObject.get("filename").asString
            if (name == "paper2.pdf" && failOnce) { failOnce = false; StandInServer.error(500, "Upload failed") }
            else StandInServer.ok(StandInServer.data(JsonObject().apply { addProperty("url", server.baseUrl() + "uploads/" + name) }))
        }
        val wizard = wizardFor(BatchBaseModel().apply { batchCode = "ABC123"; batchId = 11; name = "Algebra 101" })
        wizard.findViewById<EditText>(R.id.et_test_name).setText("Practice 1")
        wizard.findViewById<View>(R.id.rb_practice).performClick()
        wizard.findViewById<View>(R.id.btn_next).performClick()
        waitUntil { wizard.findViewById<View>(R.id.btn_add_file) != null }
        for (name in listOf("paper1.pdf", "paper2.pdf")) {
            wizard.findViewById<View>(R.id.btn_add_file).performClick()
            // 2048 bytes is above the 1 KB lower limit named in the size rule.
            val paper = File(app.filesDir, name).apply { writeBytes(ByteArray(2048)) }
            // The picker's result is fed back with the file's URI, as a chooser would return it.
            shadowOf(wizard).receiveResult(shadowOf(wizard).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(paper)))
        }
        listOf(R.id.et_total_marks to "50", R.id.et_passing_marks to "20", R.id.et_duration to "60")
            .forEach { (id, text) -> wizard.findViewById<EditText>(id).setText(text) }
        // The count before uploading lets the wait detect the new test.
        val tests = server.array("batchTests").size()
        wizard.findViewById<View>(R.id.btn_upload).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btn_positive) != null }
        // This confirms the upload in the dialog that follows the tap.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_positive).performClick()
        waitUntil { server.array("batchTests").size() > tests }
        val papers = server.array("batchTests").last().asJsonObject.getAsJsonArray("questionPaper")
        // Both papers are present and in order, so the failed paper2 was uploaded again and not
        // dropped.
        assertEquals(listOf("paper1.pdf", "paper2.pdf"), papers.map { it.asJsonObject.get("url").asString.substringAfterLast('/') })
    }

    @Test
    fun practiceQuestionPaperUnder1KbShowsTheSizeRule() {
        signIn(1)
        val wizard = wizardFor(BatchBaseModel().apply { batchCode = "ABC123"; batchId = 11; name = "Algebra 101" })
        wizard.findViewById<View>(R.id.rb_practice).performClick()
        wizard.findViewById<View>(R.id.btn_next).performClick()
        waitUntil { wizard.findViewById<View>(R.id.btn_add_file) != null }
        wizard.findViewById<View>(R.id.btn_add_file).performClick()
        // 10 bytes is under 1 KB. The toast appears on the tap itself, so no wait is needed.
        val paper = File(app.cacheDir, "paper.pdf").apply { writeBytes(ByteArray(10)) }
        shadowOf(wizard).receiveResult(shadowOf(wizard).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(paper)))
        wizard.findViewById<View>(R.id.btn_upload).performClick()
        assertEquals("File should be between 1 KB and 40 MB", ShadowToast.getTextOfLatestToast())
    }

    /**
     * This collects the text of every TextView under the view, depth-first.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
