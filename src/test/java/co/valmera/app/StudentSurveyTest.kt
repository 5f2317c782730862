/*
 * Checks the student survey screen. Submit stays disabled until the required questions are
 * answered. An accepted submit stores the chosen option and closes with a thank-you toast, and a
 * rejected submit keeps the screen open with the server's message. answerRequired holds the shared
 * answering steps, and row reads a question's row view by adapter position.
 */
package co.valmera.app

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ui.student.onboardingKyc.StudentKycActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import server.StandInServer

@RunWith(RobolectricTestRunner::class)
class StudentSurveyTest : AppTest() {

    // as a caller opens it: the survey, and whether the student may close it without answering
    private fun surveyIntent() = Intent(app, StudentKycActivity::class.java).putExtra("PARAM_SURVEY_ID", "601")
        .putExtra("PARAM_SCREEN_BLOCKED", "false")

    /**
     * Throws if the holder at that position is not laid out yet, so callers wait for it first. A
     * row's answer widgets start at child index 1.
     */
    private fun row(survey: StudentKycActivity, position: Int) =
        survey.findViewById<RecyclerView>(R.id.rv_questions)!!.findViewHolderForAdapterPosition(position)!!.itemView as LinearLayout

    /** Chooses "Class 9", which brings its subjects, and ticks the first of them. */
    private fun answerRequired(survey: StudentKycActivity) {
        val questions = survey.findViewById<RecyclerView>(R.id.rv_questions)!!
        // The submit button shows only after loading, and the holder for question 1 must exist
        // before its row is read.
        waitUntil { survey.findViewById<View>(R.id.btn_submit)!!.isShown && questions.findViewHolderForAdapterPosition(1) != null }
        (row(survey, 0).getChildAt(1) as RadioGroup).getChildAt(0).performClick()
        // Choosing the class fills row 1 up to three children, with the first subject at index 1.
        waitUntil { row(survey, 1).childCount == 3 }
        assertEquals("Algebra", (row(survey, 1).getChildAt(1) as CheckBox).text.toString())
        (row(survey, 1).getChildAt(1) as CheckBox).performClick()
    }

    @Test
    fun answeringTheRequiredQuestionsEnablesSubmitAndStoresTheAnswers() {
        signIn(2)
        val survey = launch<StudentKycActivity>(surveyIntent())
        val submit = survey.findViewById<Button>(R.id.btn_submit)!!
        waitUntil { submit.isShown }
        // Nothing is answered yet, so submit starts out disabled.
        assertFalse(submit.isEnabled)
        answerRequired(survey)
        assertTrue(submit.isEnabled)
        submit.performClick()
        waitUntil { survey.isFinishing }
        assertEquals("Thank you for your answers", ShadowToast.getTextOfLatestToast())
        // The first stored entry is this submit, because nothing else has submitted in this test.
        val stored = synchronized(server) { server.array("studentSurveyAnswers").first().asJsonObject }
        val subjects = stored.getAsJsonArray("answers").map { it.asJsonObject }.first { it.get("questionId").asString == "q602" }
        // The ticked subject must be stored under q602 as option o621.
        assertEquals("o621", subjects.getAsJsonArray("optionIds")[0].asString)
    }

    @Test
    fun aRejectedSubmitKeepsTheSurveyOpenWithTheServersMessage() {
        signIn(2)
        // Replacing the answers route before launch makes every submit fail with a 400 and this
        // message.
        server.route("POST surveys/{}/answers") { StandInServer.error(400, "This survey is closed") }
        val survey = launch<StudentKycActivity>(surveyIntent())
        answerRequired(survey)
        survey.findViewById<Button>(R.id.btn_submit)!!.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "This survey is closed" }
        // A failed submit must not finish the screen.
        assertFalse(survey.isFinishing)
    }
}
