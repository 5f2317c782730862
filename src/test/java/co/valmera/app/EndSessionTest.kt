package co.valmera.app

import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import co.valmera.app.ui.antmedia.ui.session.newLive.endSession.EndSessionActivity
import co.valmera.app.ui.antmedia.ui.session.newLive.endSession.SurveyDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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

    private fun studentLeft() = EndSessionActivity.newIntent(app, "Algebra live", false, false, false, "3", 401, "LIVE",
        1, null, "OPEN_VIDU_SCHEDULED", "BATCH", null, false, null, "", "", false, -1)

    @Test
    fun studentWhoLeftMayRejoin() {
        signIn(2)
        val screen = launch<EndSessionActivity>(studentLeft())
        assertEquals("You left the session", screen.findViewById<TextView>(R.id.tvStatus).text.toString())
        val rejoin = screen.findViewById<TextView>(R.id.tvPrimaryAction)
        assertEquals("Rejoin live session", rejoin.text.toString())
        rejoin.performClick()
        assertNotNull(nextStarted(screen))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun surveyAnswersAreStoredWhenTheOrgAsks() {
        signIn(2)
        dataManager.setOrgDetailsJson(server.state.getAsJsonObject("org").deepCopy().apply { addProperty("liveClassSurveyEnabled", 1) }.toString())
        val screen = launch<FragmentActivity>(studentLeft())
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
        waitUntil { ShadowDialog.getLatestDialog() is MessageDialog }
    }
}
