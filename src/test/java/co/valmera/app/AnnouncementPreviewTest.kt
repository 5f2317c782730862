/*
 * Tests the announcement detail screen against the test server. The cases are an owner viewing and
 * deleting a batch announcement, an empty edit of a course notice, a course notice opening once
 * organisation details are stored, editing through the message composer, a co-owner denied
 * deletion, and a screen started without a notice. Notices are read back from the server's JSON
 * state, so the tests check both the screen and the stored data.
 */
package co.valmera.app

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.notices.history.NoticeHistoryItem
import co.valmera.app.ui.tutor.batchdetails.announcements.view.AnnouncementPreviewActivity
import co.valmera.app.ui.tutor.composemessage.CreateMessageActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AnnouncementPreviewTest : AppTest() {

    /**
     * Finds a seed notice by id in the server's live state. first throws if the id is absent, for
     * example after it was deleted.
     */
    private fun notice(id: Int) = server.state.getAsJsonArray("notices").map { it.asJsonObject }.first { it.get("id").asInt == id }

    /**
     * Maps that JSON onto the app's model through Gson's field mapping, so it can ride in an
     * intent as the screen expects.
     */
    private fun item(id: Int) = Gson().fromJson(notice(id), NoticeHistoryItem::class.java)

    /** The intent the batch hub sends for one of its announcements (request 765). */
    private fun batchIntent(batch: JsonObject, noticeId: Int) = Intent(app, AnnouncementPreviewActivity::class.java)
        .putExtra("param_notice_item", item(noticeId))
        .putExtra("PARAM_BATCH_CODE", batch.get("batchCode").asString)
        .putExtra("PARAM_BATCH_ID", batch.get("id").asInt)
        .putExtra("PARAM_BATCH_OWNER_ID", batch.get("ownerId").asInt)
        .putExtra("PARAM_BATCH_OWNER_PRO_STATUS", batch.get("ownerPremiumStatus").asInt)
        .putExtra("PARAM_BATCH_NAME", batch.get("name").asString)

    /**
     * Waits for a dialog to show and taps the button given by a DialogInterface constant. It then
     * drains the main looper so the click's follow-up work runs.
     */
    private fun clickLatestDialogButton(which: Int) {
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun ownerSeesTheAnnouncementAndDeletesIt() {
        signIn(1)
        val batch = server.state.getAsJsonArray("batches")[0].asJsonObject
        // Changed on the server's seed batch before batchIntent copies it, so the screen receives
        // owner premium status 1.
        batch.addProperty("ownerPremiumStatus", 1)
        val screen = launch<AnnouncementPreviewActivity>(batchIntent(batch, 1))
        // Read right after setup with no wait: the content comes from the intent's notice, not
        // from a request.
        assertEquals("Test on chapter 3 this Friday", screen.binding.noticeLayout.descriptionText.text.toString())
        assertEquals("10 Dec 2026, 09:30 AM · Tara Singh", screen.binding.noticeLayout.timeText.text.toString())
        assertEquals(1, screen.binding.attachmentsRecycler.adapter!!.itemCount)
        assertEquals(View.GONE, screen.binding.noAttachmentsText.visibility)

        // clickMenuItem returns true only when the options menu has that item and it was clicked.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.option_delete))
        clickLatestDialogButton(DialogInterface.BUTTON_POSITIVE)
        waitUntil { screen.isFinishing }
        assertEquals("Announcement deleted", ShadowToast.getTextOfLatestToast())
        // The finished screen's result code and result intent are read from its shadow. The
        // deleted notice, id 1, is handed back in the result intent.
        assertEquals(768, shadowOf(screen).resultCode)
        assertEquals(1, shadowOf(screen).resultIntent.getParcelableExtra<NoticeHistoryItem>("param_notice_item")!!.id)
        // Checks that the delete reached the server, not just the screen.
        assertFalse(server.state.getAsJsonArray("notices").any { it.asJsonObject.get("id").asInt == 1 })
    }

    @Test
    fun emptyEditOfACourseNoticeOnlyShowsTheEmptyMessage() {
        signIn(1)
        val screen = launch<AnnouncementPreviewActivity>(Intent(app, AnnouncementPreviewActivity::class.java)
            .putExtra("param_notice_item", item(2))
            .putExtra("PARAM_IS_ONLINE_COURSE", true)
            .putExtra("PARAM_COURSE_ID", 31))
        assertTrue(shadowOf(screen).clickMenuItem(R.id.option_edit))
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Empties the screen's edit dialog input before confirming.
        screen.editDialog.setInputText("")
        clickLatestDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Empty announcement description", ShadowToast.getTextOfLatestToast())
        // No request to notices/2 means the empty text was rejected before any call was made.
        assertEquals(0, requests("notices/2"))
        assertEquals("New videos added to the course", notice(2).get("description").asString)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun aCourseNoticeOpensOnceTheOrganisationsDetailsAreSaved() {
        signIn(1)
        // Saves the server's org object as the stored organisation details before launch.
        dataManager.setOrgDetailsJson(server.state.get("org").toString())
        val screen = launch<AnnouncementPreviewActivity>(Intent(app, AnnouncementPreviewActivity::class.java)
            .putExtra("param_notice_item", item(2))
            .putExtra("PARAM_IS_ONLINE_COURSE", true)
            .putExtra("PARAM_COURSE_ID", 31))
        assertEquals("Announcement details", screen.supportActionBar!!.title)
        assertEquals("New videos added to the course", screen.binding.noticeLayout.descriptionText.text.toString())
    }

    @Test
    fun ownerEditsABatchAnnouncementInTheComposer() {
        signIn(1)
        val batch = server.state.getAsJsonArray("batches")[0].asJsonObject
        batch.addProperty("ownerPremiumStatus", 1)
        val screen = launch<AnnouncementPreviewActivity>(batchIntent(batch, 1))
        assertTrue(shadowOf(screen).clickMenuItem(R.id.option_edit))
        // Editing a batch announcement starts the composer rather than a dialog. Robolectric only
        // records the intent, so the test launches it itself.
        val compose = nextStarted(screen)!!
        assertEquals(CreateMessageActivity::class.java.name, compose.component!!.className)
        val composer = launch<CreateMessageActivity>(compose)
        composer.findViewById<EditText>(R.id.et_message)!!.setText("Test moved to Saturday")
        composer.findViewById<View>(R.id.bt_send)!!.performClick()
        waitUntil { composer.isFinishing }
        assertEquals("Test moved to Saturday", notice(1).get("description").asString)
        // The notice keeps its single attachment: the composer edit changed only the description.
        assertEquals(1, notice(1).getAsJsonArray("attachments").size())
    }

    @Test
    fun coOwnerWithoutAnnouncementPermissionCannotDelete() {
        // User 5 with default BatchCoownerSettings in the intent is refused the delete.
        signIn(5)
        val batch = server.state.getAsJsonArray("batches")[0].asJsonObject
        batch.addProperty("ownerPremiumStatus", 1)
        val screen = launch<AnnouncementPreviewActivity>(batchIntent(batch, 1)
            .putExtra("param_coowner_settings", BatchCoownerSettings()))
        assertTrue(shadowOf(screen).clickMenuItem(R.id.option_delete))
        // The refusal shows as a snackbar. Its text view exists only while a snackbar is shown.
        waitUntil { screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        val text = screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals("Faculty access error", text!!.text.toString())
        assertFalse(screen.isFinishing)
        // Notice 1 is still on the server after the refused delete.
        assertTrue(server.state.getAsJsonArray("notices").any { it.asJsonObject.get("id").asInt == 1 })
    }

    @Test
    fun withoutANoticeTheScreenClosesSilently() {
        signIn(1)
        // Only a batch code and no notice item. The screen finishes during setup and shows no
        // toast.
        val screen = launch<AnnouncementPreviewActivity>(Intent(app, AnnouncementPreviewActivity::class.java)
            .putExtra("PARAM_BATCH_CODE", "ABC123"))
        assertTrue(screen.isFinishing)
        assertEquals(null, ShadowToast.getTextOfLatestToast())
    }
}
