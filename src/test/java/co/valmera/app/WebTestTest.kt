/*
 * Checks the web test screen. It loads the given URL with the window marked secure and asks for
 * confirmation on back while the test runs. Once the web view reaches a quiz report page, back
 * finishes with RESULT_OK. Without its URL and test extras, the screen closes with an error toast.
 */
package co.valmera.app

import android.app.Activity
import android.content.Intent
import android.view.WindowManager
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.ui.student.testdetails.givetest.WebTestActivity
import dialogs.ConfirmDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebTestTest : AppTest() {

    private fun open(url: String) = launch<WebTestActivity>(Intent(app, WebTestActivity::class.java)
        .putExtra("PARAM_URL", url).putExtra("PARAM_TEST", TestBaseModel().apply { testName = "Algebra quiz" }))

    @Test
    fun testOpensSecurelyAndAsksBeforeQuitting() {
        signIn(2)
        val test = open(server.baseUrl() + "quiz")
        assertEquals(server.baseUrl() + "quiz", shadowOf(test.binding.webView).lastLoadedUrl)
        // FLAG_SECURE blocks screenshots and screen recording of the window.
        assertTrue(test.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        test.onBackPressed()
        waitUntil { test.supportFragmentManager.findFragmentByTag(ConfirmDialog.TAG) != null }

        val done = open(server.baseUrl() + "quiz")
        // Calling the web view client directly with a report address marks the test as done, with
        // no real page load.
        done.QuizWebViewClient().shouldOverrideUrlLoading(done.binding.webView, "https://www.proprofs.com/quiz-school/quizreport.php?id=1")
        done.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(done).resultCode)
        assertTrue(done.isFinishing)
    }

    @Test
    fun missingExtrasCloseTheScreen() {
        // Launched with no extras and without signing in.
        val test = launch(WebTestActivity::class.java)
        assertTrue(test.isFinishing)
        assertEquals(test.getString(R.string.label_error_opening_test_try_again), ShadowToast.getTextOfLatestToast())
    }
}
