/*
 * Invokes SubscriberUpdateService's onHandleIntent on the test thread with a content type, id,
 * timestamp and last seek position. The test asserts without waiting, and the server must have
 * saved exactly one watch-progress entry with that content, the signed-in user and the seek.
 */
package co.valmera.app

import android.content.Intent
import co.valmera.app.ui.common.jwplayer.updatesubscriberservice.SubscriberUpdateService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContentSyncTest : AppTest() {

    @Test
    fun serviceSendsTheLastWatchedPosition() {
        signIn(2)
        val intent = Intent(app, SubscriberUpdateService::class.java)
            .putExtra("PARAM_TYPE", 3)
            .putExtra("PARAM_ID", "v1")
            .putExtra("PARAM_TIME_STAMP", "1765680000000")
            .putExtra("PARAM_LAST_SEEK", 120000L)
        // Building the IntentService only creates it; calling onHandleIntent by hand runs the work
        // now instead of on the service's worker thread.
        Robolectric.buildIntentService(SubscriberUpdateService::class.java, intent).create().get().onHandleIntent(intent)

        // single() also fails if more than one entry was saved.
        val saved = server.state.getAsJsonArray("contentWatchProgress").single().asJsonObject
        assertEquals("v1", saved.get("contentId").asString)
        assertEquals(2, saved.get("userId").asInt)
        assertEquals(120000L, saved.get("lastSeek").asLong)
    }
}
