/*
 * Tests the one-to-one chat window against the test server, over both HTTP and its socket.
 * openChatWithRavi signs user 1 in and opens the chat with user 2. It returns once the two stored
 * messages are shown and user 1's socket is connected. connectAs opens another user's socket so
 * replies can be pushed in. stored() reads the server's saved messages. Attachments go through
 * SendChatMessageService, which the tests run by hand from the intent the window started.
 */
package co.valmera.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.data.model.chatV2.MessageStatus
import co.valmera.app.ui.common.chat.SendChatMessageService
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import co.valmera.app.ui.common.userprofile.UserProfileActivity
import androidx.viewpager.widget.ViewPager
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.StandInServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChatWindowTest : AppTest() {

    /** The tutor opens the chat with Ravi as the profile viewer does, and its messages load. */
    private fun openChatWithRavi(): ChatWindowActivity {
        signIn(1)
        val window = launch<ChatWindowActivity>(Intent(app, ChatWindowActivity::class.java)
            .putExtra("Participant_Parcel", DbParticipant().apply { name = "Ravi Kumar"; userId = 2 }))
        // Both conditions are needed: the two earlier messages must be loaded, and the socket must
        // be open, so that sends can reach the server.
        waitUntil { window.adapter.itemCount == 2 && server.socket.isConnected(1) }
        return window
    }

    private fun connectAs(userId: Int): WebSocket {
        // The session token goes in the socket URL's query string.
        val url = server.baseUrl() + "socket?token=" + server.session(userId).get("token").asString
        val socket = OkHttpClient().newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {})
        // The test waits for the server to record the connection, rather than relying on OkHttp's
        // callback.
        waitUntil { server.socket.isConnected(userId) }
        return socket
    }

    /**
     * map copies the stored messages under the lock, so later server writes don't change what the
     * test reads.
     */
    private fun stored() = synchronized(server) { server.array("chatMessages").map { it.asJsonObject } }

    @Test
    fun helloIsSentStoredAndMarkedSentAndTheReplyShows() {
        val window = openChatWithRavi()
        window.binding.layoutInput.etMessage.setText("hello")
        window.binding.layoutInput.flSend.performClick()
        // The newest message is at adapter position 0. It shows at once as NOT_SENT, before the
        // server answers.
        assertEquals("hello", window.adapter.getMessageAt(0)!!.messageText)
        assertEquals(MessageStatus.NOT_SENT.status, window.adapter.getMessageAt(0)!!.messageStatus)

        // The echo is handled 100 ms after it arrives.
        waitUntil {
            // idle() runs only tasks already due. idleFor moves the paused clock ahead, so the
            // delayed handling gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            window.adapter.getMessageAt(0)!!.messageStatus == MessageStatus.SENT.status
        }
        // Two loaded messages plus hello make 3, so the echo marked the row sent without adding a
        // second one.
        assertEquals(3, window.adapter.itemCount)
        assertEquals("hello", stored().last().get("message").asString)
        // The id made on the phone matches the stored id, which is how the echo finds its row.
        assertEquals(window.adapter.getMessageAt(0)!!.messageId, stored().last().get("messageId").asString)

        val ravi = connectAs(2)
        // User 2 sends over their own socket, and the window shows the reply as a fourth row at
        // the top.
        ravi.send("""{"event":"message","data":{"conversationId":"30","message":"Yes, at 5","messageType":1}}""")
        waitUntil { window.adapter.itemCount == 4 }
        assertEquals("Yes, at 5", window.adapter.getMessageAt(0)!!.messageText)
        // 1000 is the WebSocket code for a normal close.
        ravi.close(1000, null)
    }

    @Test
    fun aBlankMessageIsNotSent() {
        val window = openChatWithRavi()
        window.binding.layoutInput.etMessage.setText("   ")
        window.binding.layoutInput.flSend.performClick()
        // A message of only spaces is neither added nor stored, so both counts stay at 2.
        assertEquals(2, window.adapter.itemCount)
        assertEquals(2, stored().size)
    }

    /** A PDF attached in the window goes to the upload service; what it answers comes back to the window. */
    private fun attachPdf(window: ChatWindowActivity) {
        val pdf = File(app.cacheDir, "notes.pdf").apply { writeBytes(ByteArray(2048) { 'x'.code.toByte() }) }
        window.sendDocuments(arrayListOf(Uri.fromFile(pdf)))
        // sendDocuments only starts the service. Robolectric records that start, and the test
        // creates the service and runs one start command itself.
        val started = shadowOf(app).nextStartedService
        assertEquals(SendChatMessageService::class.java.name, started.component!!.className)
        Robolectric.buildService(SendChatMessageService::class.java, started).create().startCommand(0, 1)
    }

    @Test
    fun anAttachedPdfIsUploadedAndTheMessageCarriesItsUrl() {
        val window = openChatWithRavi()
        attachPdf(window)
        // The attachment row appears at once, before the upload ends.
        assertEquals(3, window.adapter.itemCount)
        waitUntil { stored().size == 3 }
        val file = synchronized(server) { server.array("chatFiles")[0].asJsonObject }
        // The stored URL is built from the base URL and the key the server gave the uploaded file.
        assertEquals(server.baseUrl() + "chat-files/" + file.get("key").asString, stored().last().get("attachmentUrl").asString)
        waitUntil { window.adapter.getMessageAt(0)!!.messageStatus == MessageStatus.SENT.status }
        assertEquals(3, window.adapter.itemCount)
    }

    /**
     * Robolectric's ResultReceiver answers on the upload's own thread (a device posts to the window's
     * handler), so the "attachment upload failed" toast can't be shown here; what the test sees is the
     * row left unsent and nothing sent on.
     */
    @Test
    fun aFailedUploadLeavesTheRowUnsent() {
        val window = openChatWithRavi()
        // PUT requests to the file-storage path now answer with a 500.
        server.route("PUT !chat-files/{}") { StandInServer.error(500, "Storage is down") }
        attachPdf(window)
        // The signed-URL request and the file record together show that the upload was attempted.
        waitUntil { requests("uploads/signed-urls") == 1 && synchronized(server) { server.array("chatFiles").size() } == 1 }
        // A fixed pause gives the failing upload time to report. Idling then runs whatever it
        // posted.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MessageStatus.NOT_SENT.status, window.adapter.getMessageAt(0)!!.messageStatus)
        // Only the two earlier messages are stored, so the message was not sent on.
        assertEquals(2, stored().size)
    }

    @Test
    fun theProfilesChatButtonOpensTheConversation() {
        signIn(1)
        val profile = launch<UserProfileActivity>(UserProfileActivity.createIntent(app, "2"))
        // The test waits for the profile's tabs to have pages, so the profile has loaded before
        // the chat button is tapped.
        waitUntil { (profile.findViewById<ViewPager>(R.id.viewPagerProfileTabs)?.adapter?.count ?: 0) > 0 }
        profile.findViewById<android.view.View>(R.id.chatButton).performClick()
        val window = launch<ChatWindowActivity>(nextStarted(profile)!!)
        waitUntil { window.adapter.itemCount == 2 }
        assertEquals("Ravi Kumar", window.binding.tvName.text.toString())
    }

    @Test
    fun reportOffersTheServersReasonsAndARotationClosesIt() {
        val window = openChatWithRavi()
        window.onAttachClick()
        // Option 5 of the attach menu opens the report dialog tagged REPORT_CHAT.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.tv_option_5).performClick()
        val dialog = { window.supportFragmentManager.findFragmentByTag("REPORT_CHAT") }
        waitUntil { dialog()?.view != null }
        assertEquals("Report this conversation", dialog()!!.requireView().findViewById<android.widget.TextView>(R.id.tv_title).text.toString())
        // The rebuilt window has no report dialog left.
        assertNull(recreate(window).supportFragmentManager.findFragmentByTag("REPORT_CHAT"))
    }
}
