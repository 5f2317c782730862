/*
 * Drives the end-of-live-session flow under Robolectric: a student leaves a room, sees the end
 * screen and rejoins, and a survey shown on that screen is answered and stored. Each test launches
 * a screen, acts on its views, then waits on the server's recorded state before it asserts. Order
 * matters: the room must have asked for its metadata before the end-call button is used.
 */
package co.valmera.app

import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import co.valmera.app.ui.antmedia.ui.session.newLive.endSession.EndSessionActivity
import co.valmera.app.ui.antmedia.ui.session.newLive.endSession.SurveyDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import dialog.MessageDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EndSessionTest : AppTest() {

    /**
     * Intent for the end screen of session 401 as seen by a student who left; the positional
     * arguments must stay in the order newIntent declares them.
     */
    private fun studentLeft() = EndSessionActivity.newIntent(app, "Algebra live", false, false, false, "3", 401, "LIVE",
        1, null, "OPEN_VIDU_SCHEDULED", "BATCH", null, false, null, "", "", false, -1)

    @Test
    fun studentLeavingTheRoomSeesTheEndScreenAndRejoins() {
        signIn(2)
        // Granting these up front keeps the room from stopping at a permission prompt before it
        // reaches the call controls.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.BLUETOOTH_CONNECT)
        val room = launch<LiveSessionActivity>(LiveSessionActivity.createIntent(app, false, "401", false, null, "LIVE",
            false, 1, null, "OPEN_VIDU_SCHEDULED", shouldUseNewServices = false))
        // Clicking end-call before the metadata request has gone out would race the room's setup.
        waitUntil { requests("live-sessions/401/metadata") >= 1 }
        room.findViewById<View>(R.id.ivNewEndCall).performClick()
        // Runs the posted work so the exit confirmation fragment is attached before it is looked
        // up by tag.
        shadowOf(Looper.getMainLooper()).idle()
        // The confirmation's tag is the text of the exit string resource; requireView throws if
        // the fragment has no view yet.
        val quit = room.supportFragmentManager.findFragmentByTag(room.getString(R.string.exit))!!.requireView()
        quit.findViewById<TextView>(R.id.btnConfirmRight).performClick()
        waitUntil { room.isFinishing }
        val ended = nextStarted(room)!!
        assertEquals(EndSessionActivity::class.java.name, ended.component!!.className)
        // Leaving must also mark user 2 as out of the room on the server, not just close the
        // screen.
        assertTrue(server.array("roomParticipants").any { it.asJsonObject.get("userId").asInt == 2 && !it.asJsonObject.get("inRoom").asBoolean })
        val screen = launch<EndSessionActivity>(ended)
        assertEquals("You left the session", screen.findViewById<TextView>(R.id.tvStatus).text.toString())
        val rejoin = screen.findViewById<TextView>(R.id.tvPrimaryAction)
        assertEquals("Rejoin live session", rejoin.text.toString())
        rejoin.performClick()
        val back = nextStarted(screen)!!
        assertEquals(LiveSessionActivity::class.java.name, back.component!!.className)
        // The rejoin intent must carry the same session id, 401, as a string extra.
        assertEquals("401", back.getStringExtra("LIVE_SESSION_ID"))
    }

    @Test
    fun surveyAnswersAreStoredWhenTheOrgAsks() {
        signIn(2)
        // deepCopy leaves the server's own org object unchanged; only the stored org details gain
        // liveClassSurveyEnabled = 1, which is what makes the end screen offer the survey.
        dataManager.setOrgDetailsJson(server.state.getAsJsonObject("org").deepCopy().apply { addProperty("liveClassSurveyEnabled", 1) }.toString())
        val screen = launch<FragmentActivity>(studentLeft())
        // Moves the main looper clock forward 300 ms so work the end screen posts with a delay can
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        waitUntil { screen.supportFragmentManager.findFragmentByTag(SurveyDialogFragment.TAG)?.view != null }
        val survey = screen.supportFragmentManager.findFragmentByTag(SurveyDialogFragment.TAG) as SurveyDialogFragment
        val choices = arrayListOf<View>()
        survey.requireView().findViewsWithText(choices, "Great", View.FIND_VIEWS_WITH_TEXT)
        (choices.single() as RadioButton).performClick()
        survey.requireView().findViewById<TextView>(R.id.btnSubmit).performClick()
        waitUntil { server.array("roomSurveyAnswers").size() == 1 }
        val answer = server.array("roomSurveyAnswers")[0].asJsonObject
        assertEquals("S410", answer.get("surveyId").asString)
        assertEquals("Great", answer.getAsJsonArray("questions")[0].asJsonObject.get("answer").asString)
        assertEquals(2, answer.get("userId").asInt)
        // A message dialog follows once the answer is stored.
        waitUntil { ShadowDialog.getLatestDialog() is MessageDialog }
    }
}
