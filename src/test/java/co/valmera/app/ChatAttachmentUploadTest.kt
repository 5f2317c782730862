/*
 * Runs SendChatMessageService directly under Robolectric with a PDF attached to a MessageV2 and
 * checks how the upload ends. upload writes the file and gives the service a bundle with a
 * ResultReceiver and the message. It then polls until the receiver records a nonzero code, which
 * the tests expect to be 1 on success and 2 on failure. Server routes are overridden to make
 * storage fail, and the signed-in token is varied to check how a refused or expired session is
 * handled.
 */
package co.valmera.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import co.valmera.app.data.model.chatV2.MessageStatus
import co.valmera.app.data.model.chatV2.MessageV2
import co.valmera.app.ui.common.chat.SendChatMessageService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.StandInServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChatAttachmentUploadTest : AppTest() {
    /**
     * This stays 0 until the service answers; upload polls on it, and the no-file test expects it
     * to stay 0.
     */
    private var resultCode = 0
    private var result: MessageV2? = null

    /** Starts the upload service as the chat window does, with a PDF attached to the message. */
    private fun upload() {
        // The first test expects the stored file's contentType to be application/pdf.
        val pdf = File(app.cacheDir, "notes.pdf").apply { writeBytes("%PDF-1.4 notes\n%%EOF".toByteArray()) }
        val message = MessageV2().apply { messageAttachmentLocalPath = pdf.absolutePath }
        // The receiver answers through a handler on the main looper and copies the code and the
        // returned message into the test's fields.
        val receiver = object : ResultReceiver(Handler(Looper.getMainLooper())) {
            override fun onReceiveResult(code: Int, data: Bundle) {
                resultCode = code
                result = data.getParcelable("message")
            }
        }
        val bundle = Bundle().apply {
            putParcelable("param_result_receiver", receiver)
            putParcelable("param_message", message)
        }
        // Creating the service and delivering one start command sets its work going; the result
        // comes later, so the test waits on resultCode.
        Robolectric.buildService(SendChatMessageService::class.java,
            Intent(app, SendChatMessageService::class.java).putExtra("param_bundle", bundle)).create().startCommand(0, 1)
        waitUntil { resultCode != 0 }
    }

    @Test
    fun aPdfIsUploadedToItsSignedUrlAndComesBackWithItsUrl() {
        signIn(1)
        upload()
        assertEquals(1, resultCode)
        val file = synchronized(server) { server.array("chatFiles")[0].asJsonObject }
        assertEquals("application/pdf", file.get("contentType").asString)
        assertTrue(file.has("data"))
        // The returned message's URL must be the server's chat-files path under the key the server
        // stored, so the message carries where the file landed.
        assertEquals(server.baseUrl() + "chat-files/" + file.get("key").asString, result!!.messageAttachmentUrl)
    }

    @Test
    fun aFailedUploadComesBackNotSent() {
        signIn(1)
        // Every PUT to a chat file now answers 500, so storing the file fails.
        server.route("PUT !chat-files/{}") { StandInServer.error(500, "Storage is down") }
        upload()
        assertEquals(2, resultCode)
        assertEquals(MessageStatus.NOT_SENT.status, result!!.messageStatus)
    }

    @Test
    fun aMessageWithoutAFileIsSkippedAndTheServiceStops() {
        signIn(1)
        // The message has no local file path and there is no receiver, so the service has nothing
        // to upload and no one to answer.
        val service = Robolectric.buildService(SendChatMessageService::class.java, Intent(app, SendChatMessageService::class.java)
            .putExtra("param_bundle", Bundle().apply { putParcelable("param_message", MessageV2()) })).create().startCommand(0, 1).get()
        // Because no receiver was given, the service stopping itself is the only signal to wait
        // for.
        waitUntil { shadowOf(service).isStoppedBySelf }
        // No signed URL was requested, so no upload was attempted.
        assertEquals(0, requests("uploads/signed-urls"))
        assertEquals(0, resultCode)
    }

    @Test
    fun aRefusedSessionEndsItWhileTheUploadFails() {
        // The server refuses this token, and the test expects the session to be ended.
        signIn(1, token = "tok-99-" + System.currentTimeMillis())
        var loggedOut = false
        // The flag records whether the app's logout bus fired.
        app.getLogoutBus().toObservable().subscribe { loggedOut = true }
        upload()
        assertEquals(2, resultCode)
        assertTrue(loggedOut)
    }

    @Test
    fun anExpiredTokenIsRefreshedWithoutEndingTheSession() {
        // The test expects the server to treat this token as expired, which leads to exactly one
        // refresh call.
        signIn(1, token = StandInServer.token(1, 0))
        var loggedOut = false
        app.getLogoutBus().toObservable().subscribe { loggedOut = true }
        upload()
        // The upload still reports failure here; what the test checks is that the token was
        // refreshed and the session kept.
        assertEquals(2, resultCode)
        assertEquals(1, requests("auth/refresh"))
        assertFalse(loggedOut)
        // The stored access token has been replaced by the refreshed one.
        assertNotEquals(StandInServer.token(1, 0), dataManager.getAccessToken())
    }
}
