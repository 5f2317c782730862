/*
 * Checks GameZopWebViewActivity, which loads EXT_GAME_URL in a JavaScript-enabled WebView, passes
 * links to other sites out of the app, and refuses an empty URL with a toast before finishing.
 */
package co.valmera.app

import android.content.Intent
import android.webkit.WebView
import co.valmera.app.ui.common.game.GameZopWebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GameWebViewTest : AppTest() {

    private fun open(url: String) = launch<GameZopWebViewActivity>(Intent(app, GameZopWebViewActivity::class.java)
        .putExtra("EXT_GAME_URL", url))

    @Test
    fun theGameLoadsInTheWebViewAndOtherSitesGoToAnotherApp() {
        signIn(1)
        val game = server.baseUrl() + "games/quiz-run"
        val webView = open(game).findViewById<WebView>(R.id.webView)
        assertEquals(game, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        // the stand-in's page is not a game site, so a link on it is handed out, and no app takes it here
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, server.baseUrl() + "games/other"))
        // The toast shows the handed-out link found no activity to take it, and the WebView keeps
        // the game URL because shouldOverrideUrlLoading returned true.
        assertEquals("No application found", ShadowToast.getTextOfLatestToast())
        assertEquals(game, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun anEmptyGameUrlSaysInvalidLinkAndCloses() {
        signIn(1)
        // An empty string is the only invalid URL tried, and the screen finishes while it is being
        // launched.
        val screen = open("")
        assertEquals("Invalid link", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }
}
