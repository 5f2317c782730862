/*
 * Robolectric tests of the YouTube player screen, built on the player library's WebView.
 * readyPlayer reports a network to the registered callbacks, waits for the page to expose its
 * JavaScript bridge, and sends the API-ready and ready events as the page would. Every test but
 * the ADB one uses it before acting. The tests cover fullscreen orientation, two player instances,
 * closing near the video's end, the watched time posted to the server on destroy, the dialog shown
 * when ADB is on, and an empty video id loading nothing.
 */
package co.valmera.app

import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.TextView
import co.valmera.app.ui.tutor.batchdetails.resources.ytcustom.YTPlayerActivity
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class YTPlayerTest : AppTest() {

    /**
     * Only the video id varies between tests. "31" comes back as the sourceId of the saved watched
     * time.
     */
    private fun intent(videoId: String) =
        YTPlayerActivity.createIntent(app, false, true, videoId, "31", "batch", 7, null)

    /**
     * Depth-first: the first WebView in the tree, or null when the player view has been removed.
     */
    private fun webView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webView(view.getChildAt(it)) }
        else -> null
    }

    /**
     * The device reports its network, as Android does on registration, so the player loads its
     * page; then the page's script, as a real WebView would run it: the API loads, the player is ready.
     */
    private fun readyPlayer(activity: YTPlayerActivity): YouTubePlayerBridge {
        // Each registered network callback is told a network is available, and only then does the
        // player load its page.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        waitUntil { shadowOf(webView(activity.window.decorView)).getJavascriptInterface("YouTubePlayerBridge") != null }
        val page = shadowOf(webView(activity.window.decorView))
        val bridge = page.getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge
        // The order matters: API-ready and then ready, as the page's script would send them.
        bridge.sendYouTubeIFrameAPIReady()
        bridge.sendReady()
        // The speed label is filled once the custom controls attach. The ADB test relies on it
        // staying empty.
        waitUntil { activity.findViewById<TextView>(R.id.tv_speed)!!.text.isNotEmpty() }
        return bridge
    }

    @Test
    fun fullscreenTurnsThePlayerToLandscapeAndLeavingItBackToPortrait() {
        signIn(1)
        val screen = launch<YTPlayerActivity>(intent("M7lc1UVf-VE"))
        readyPlayer(screen)
        screen.findViewById<View>(R.id.iv_fullscreen)!!.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.requestedOrientation)
        // The fullscreen flag is tested as a bit of the window's flags.
        assertTrue(screen.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        screen.findViewById<View>(R.id.iv_fullscreen)!!.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.requestedOrientation)
    }

    @Test
    fun backOnAnEarlierPlayerClosesItAndLeavesALaterPlayersFullscreen() {
        signIn(1)
        val first = launch<YTPlayerActivity>(intent("M7lc1UVf-VE"))
        // Only the second player is readied and made fullscreen. The first stays a plain player
        // behind it.
        val second = launch<YTPlayerActivity>(intent("dQw4w9WgXcQ"))
        readyPlayer(second)
        second.findViewById<View>(R.id.iv_fullscreen)!!.performClick()
        first.onBackPressed()
        assertTrue(first.isFinishing)
        // Back on the first player closes it without turning the second out of landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, second.requestedOrientation)
    }

    @Test
    fun thePlayerClosesInTheVideosLastSecondButNotBeforeItsLengthIsKnown() {
        signIn(1)
        val screen = launch<YTPlayerActivity>(intent("M7lc1UVf-VE"))
        val bridge = readyPlayer(screen)
        bridge.sendVideoCurrentTime("0.5")
        // Idling the main looper runs any posted work before the check, so a close triggered by
        // the 0.5 s update would already show.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(screen.isFinishing)
        bridge.sendVideoDuration("120")
        // With a length of 120 s, 119.5 s falls in the last second (120 - 119.5 = 0.5), so the
        // screen finishes.
        bridge.sendVideoCurrentTime("119.5")
        waitUntil { screen.isFinishing }
    }

    @Test
    fun videoPlaysUnderCustomControlsAndTheWatchedTimeIsSaved() {
        signIn(1)
        // Built through the controller rather than launch, so the test can drive pause, stop and
        // destroy itself.
        val screen = Robolectric.buildActivity(YTPlayerActivity::class.java, intent("M7lc1UVf-VE")).setup()
        val bridge = readyPlayer(screen.get())
        assertEquals("Speed 1X", screen.get().findViewById<TextView>(R.id.tv_speed)!!.text.toString())
        assertTrue(shadowOf(webView(screen.get().window.decorView)).lastLoadedUrl.contains("M7lc1UVf-VE"))
        bridge.sendStateChange("PLAYING")
        val started = System.currentTimeMillis()
        // Real wall-clock waiting of over 2.5 s while playing, so the saved duration can reach at
        // least 1; the test takes at least that long.
        waitUntil { System.currentTimeMillis() - started > 2500 }
        // The watched time is posted to the server during this teardown, and one entry is
        // expected.
        screen.pause().stop().destroy()
        waitUntil { server.array("watchedDurations").size() == 1 }
        val watched = server.array("watchedDurations")[0].asJsonObject
        assertTrue(watched.get("duration").asLong >= 1)
        assertEquals("M7lc1UVf-VE", watched.get("videoId").asString)
        assertEquals("31", watched.get("sourceId").asString)
        assertEquals(1, watched.get("userId").asInt)
    }

    @Test
    fun usbDebuggingOnShowsTheDeveloperSettingsDialogInsteadOfThePlayer() {
        signIn(1)
        // Turns on the ADB setting before launch, which shows the dialog in place of the player.
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        // Android answers this moved setting under Secure too; Robolectric keeps the two apart
        Settings.Secure.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        val activity = launch<YTPlayerActivity>(intent("M7lc1UVf-VE"))
        // The dialog is already showing when launch returns, without waiting.
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Alert", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals(activity.getString(R.string.label_content_dialog),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // the player was released and its controls never attached
        assertNull(webView(activity.window.decorView))
        assertEquals("", activity.findViewById<TextView>(R.id.tv_speed)!!.text.toString())
    }

    @Test
    fun anEmptyVideoIdLeavesTheReadyPlayerIdle() {
        signIn(1)
        val activity = launch<YTPlayerActivity>(intent(""))
        readyPlayer(activity)
        // orEmpty covers a page that recorded no URL; then neither load nor cue is found and the
        // check still passes.
        val loaded = shadowOf(webView(activity.window.decorView)).lastLoadedUrl.orEmpty()
        assertFalse(loaded.contains("loadVideo") || loaded.contains("cueVideo"))
    }
}
