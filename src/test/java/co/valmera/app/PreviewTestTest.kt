/*
 * Launches the test preview with a Topic extra and checks the title, the web view URL, and that
 * the menu's option_1 returns OK and finishes. Without the extra, the preview toasts an error and
 * closes.
 */
package co.valmera.app

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import co.valmera.app.data.model.tests.Topic
import co.valmera.app.ui.tutor.createtest.selecttopic.PreviewTestActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PreviewTestTest : AppTest() {

    @Test
    fun theTopicsDocumentLoadsAndSelectReturnsOk() {
        signIn(1)
        val document = server.baseUrl() + "files/notes.png"
        val screen = launch<PreviewTestActivity>(Intent(app, PreviewTestActivity::class.java)
            .putExtra("param_test", Topic(30, "Quadratic equations", document)))
        assertEquals("Quadratic equations", screen.supportActionBar!!.title)
        // The document is shown through the Google Docs viewer, with the raw document URL as its
        // url parameter.
        assertEquals("https://docs.google.com/gview?embedded=true&url=$document",
            shadowOf(screen.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)

        shadowOf(screen).clickMenuItem(R.id.option_1)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun noTestShowsAnErrorAndCloses() {
        signIn(1)
        // No param_test extra is passed here, which is what triggers the error.
        val screen = launch<PreviewTestActivity>(PreviewTestActivity::class.java)
        assertEquals("Error viewing test", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }
}
