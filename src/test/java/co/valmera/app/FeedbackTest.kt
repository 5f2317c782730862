/*
 * Tests the feedback screen, which shows a question with option chips in a bottom sheet tagged
 * "FeedbackBottomSheet" and posts the chosen option ids to the server. Submit stays disabled and
 * grey until an option is picked. Picking one option can lead to a follow-up question that accepts
 * several picks, and each submission is stored as its own answer.
 */
package co.valmera.app

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ui.common.chatV2.FeedbackActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedbackTest : AppTest() {

    /**
     * The color sits in a plain ColorDrawable background or in the background tint, so both places
     * are read.
     */
    private fun colorOf(button: Button) =
        (button.background as? ColorDrawable)?.color ?: button.backgroundTintList!!.defaultColor

    /** The option chips of the question the sheet shows. */
    private fun options(sheet: View): List<TextView> {
        val list = sheet.findViewById<RecyclerView>(R.id.rv_options)
        // Laying out the list by hand creates a view holder for every position, which Robolectric
        // does not do by itself.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        return (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tv_option)
        }
    }

    /** The feedback screen as the home opens it when the server has a question pending, and its sheet once shown. */
    private fun openSheet(): Pair<FeedbackActivity, View> {
        signIn(1)
        val screen = launch<FeedbackActivity>(FeedbackActivity::class.java)
        // The test waits until the sheet exists and has its option list before reading it.
        waitUntil { screen.supportFragmentManager.findFragmentByTag("FeedbackBottomSheet")?.view?.findViewById<View>(R.id.rv_options) != null }
        return screen to screen.supportFragmentManager.findFragmentByTag("FeedbackBottomSheet")!!.requireView()
    }

    @Test
    fun theOptionsShowSubmitIsGreyUntilOneIsPickedAndTheAnswerIsStored() {
        val (screen, sheet) = openSheet()
        assertEquals("How is your experience so far?", sheet.findViewById<TextView>(R.id.tv_heading).text.toString())
        val options = options(sheet)
        assertEquals(listOf("Loving it", "Could be better"), options.map { it.text.toString() })

        val submit = sheet.findViewById<Button>(R.id.btn_apply_filter)
        assertFalse(submit.isEnabled)
        assertEquals(ContextCompat.getColor(screen, R.color.gray), colorOf(submit))
        options[0].performClick()
        assertTrue(submit.isEnabled)
        assertEquals(ContextCompat.getColor(screen, R.color.colorPrimary), colorOf(submit))

        submit.performClick()
        // The screen must have closed, and the answer count is read while holding the server
        // object's monitor.
        waitUntil { screen.isFinishing && synchronized(server) { server.array("feedbackAnswers").size() } == 1 }
        val answer = server.array("feedbackAnswers")[0].asJsonObject
        assertEquals(1, answer["userId"].asInt)
        assertEquals(30, answer["feedbackId"].asInt)
        assertEquals(listOf(301), answer["optionIds"].asJsonArray.map { it.asInt })
    }

    @Test
    fun aFollowUpQuestionWithSeveralAnswersKeepsThemAll() {
        val (_, sheet) = openSheet()
        // Picking "Could be better" leads to the follow-up question, whose id is 31.
        options(sheet)[1].performClick()
        sheet.findViewById<Button>(R.id.btn_apply_filter).performClick()
        waitUntil { sheet.findViewById<TextView>(R.id.tv_heading).text.toString() == "What should we improve?" }
        options(sheet)[0].performClick()
        options(sheet)[1].performClick()
        sheet.findViewById<Button>(R.id.btn_apply_filter).performClick()
        // Two answers: one for the first question and one for the follow-up.
        waitUntil { synchronized(server) { server.array("feedbackAnswers").size() } == 2 }
        val answer = server.array("feedbackAnswers").map { it.asJsonObject }.single { it["feedbackId"].asInt == 31 }
        // Both ticked options, 311 and 312, are kept in one answer.
        assertEquals(setOf(311, 312), answer["optionIds"].asJsonArray.map { it.asInt }.toSet())
    }
}
