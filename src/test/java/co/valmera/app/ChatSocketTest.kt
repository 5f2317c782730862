/*
 * Exercises the message repository over the server's web socket. A second user connects on a plain
 * OkHttp socket and the signed-in user connects through the repository. A message the app emits
 * must come back as SENT, be stored and reach the other member. A frame sent by that member must
 * then appear on the app's socket event bus as a MessageSocketEvent with its text and sender.
 */
package co.valmera.app

import co.valmera.app.data.model.chatV2.MessageStatus
import co.valmera.app.data.model.chatV2.MessageV2
import co.valmera.app.data.model.chatV2.events.MessageSocketEvent
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import socket.MessageSendCallback
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ChatSocketTest : AppTest() {

    /** The other member of the conversation, on a socket of their own. */
    private fun connectAs(userId: Int, frames: MutableList<String>): WebSocket {
        val url = server.baseUrl() + "socket?token=" + server.session(userId).get("token").asString
        val socket = OkHttpClient().newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                frames.add(text)
            }
        })
        waitUntil { server.socket.isConnected(userId) }
        return socket
    }

    @Test
    fun aSentMessageIsStoredAndEchoedAndTheReplyArrives() {
        signIn(1)
        // A copy-on-write list is used because OkHttp calls onMessage on its own thread while the
        // test reads the list.
        val ravi = CopyOnWriteArrayList<String>()
        val raviSocket = connectAs(2, ravi)
        val repository = app.getMessageRepository()
        // The test waits until the server sees user 1 connected before it emits anything.
        repository.connect(dataManager.accessToken, false)
        waitUntil { server.socket.isConnected(1) }

        var answer: MessageSocketEvent? = null
        repository.emitMessage(MessageV2().apply {
            conversationId = "30"
            messageText = "hello"
            messageType = 1
            messageStatus = MessageStatus.NOT_SENT.status
            // The answer must carry this key back unchanged, which is how it is matched to the
            // local message.
            messageIdentifierKey = "local-1"
        }, object : MessageSendCallback {
            override fun onMessageEvent(messageSocketEvent: MessageSocketEvent) {
                answer = messageSocketEvent
            }
        })
        waitUntil { answer != null }
        assertEquals("local-1", answer!!.messageIdentifierKey)
        // The message starts as NOT_SENT and must come back as SENT.
        assertEquals(MessageStatus.SENT.status, answer!!.message!!.messageStatus)
        val stored = synchronized(server) { server.array("chatMessages").last().asJsonObject }
        assertEquals("hello", stored.get("message").asString)
        assertEquals(1, stored.get("userId").asInt)
        // A frame containing the quoted text shows that the server forwarded the message to the
        // other member.
        waitUntil { ravi.any { it.contains("\"hello\"") } }

        val received = CopyOnWriteArrayList<MessageSocketEvent>()
        // Only MessageSocketEvents are kept; other events on the bus are ignored.
        app.getSocketEvents().toObservable().subscribe { if (it is MessageSocketEvent) received.add(it) }
        raviSocket.send("""{"event":"message","data":{"conversationId":"30","message":"Yes, at 5","messageType":1}}""")
        waitUntil { received.isNotEmpty() }
        assertEquals("Yes, at 5", received[0].message!!.messageText)
        // The frame itself carries no userId, yet the event reports 2, the id of the socket that
        // sent it.
        assertEquals(2, received[0].message!!.userId)
        // 1000 is the web socket normal-closure code.
        raviSocket.close(1000, null)
    }
}
