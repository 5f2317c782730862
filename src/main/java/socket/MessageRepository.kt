package socket

import co.valmera.app.SocketEvents
import co.valmera.app.data.model.chatV2.MessageV2
import co.valmera.app.data.model.chatV2.PinnedMessageDetails
import co.valmera.app.data.model.chatV2.events.ConversationSocketEvent
import co.valmera.app.data.model.chatV2.events.MessageSocketEvent
import co.valmera.app.data.model.chatV2.events.OnlineOfflineSocketEvent
import co.valmera.app.data.model.chatV2.events.TogglePinChatSocketEvent
import co.valmera.app.data.model.chatV2.events.TypingSocketEvent
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import config.AppConfig
import mj.Logger
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The chat socket: one WebSocket to the server for the signed-in user. What the app sends goes as
 * JSON frames {event, data, ack}; what the server pushes is posted on the socket events bus, and an
 * answer to a sent message also reaches that message's callback.
 */
class MessageRepository(private val socketEvents: SocketEvents) {
    private val client = OkHttpClient()
    private val gson = Gson()
    private val acks = ConcurrentHashMap<Int, MessageSendCallback>()
    private val nextAck = AtomicInteger(1)
    private var webSocket: WebSocket? = null
    private var token: String? = null

    /** Opens the socket for the token; an open socket for the same token is kept. */
    @Synchronized
    fun connect(token: String?, isTrialClass: Boolean) {
        if (webSocket != null && token == this.token) return
        webSocket?.close(1000, null)
        this.token = token
        val url = AppConfig.socketUrl.replaceFirst("ws", "http").toHttpUrl().newBuilder()
            .addQueryParameter("token", token)
            .addQueryParameter("isTrialClass", isTrialClass.toString())
            .build()
        webSocket = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) = receive(text)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Logger.e(TAG, "Socket failed: ${t.message}")
                closed(webSocket)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = closed(webSocket)
        })
    }

    @Synchronized
    private fun closed(socket: WebSocket) {
        if (webSocket == socket) webSocket = null
    }

    fun emitMessage(message: MessageV2, callback: MessageSendCallback) {
        val ack = nextAck.getAndIncrement()
        acks[ack] = callback
        // A frame that is not sent gets no answer: its callback goes, and the message stays unsent.
        if (!emit("message", gson.toJsonTree(message).asJsonObject, ack)) acks.remove(ack)
    }

    fun emitTyping(conversationId: String?, name: String?) {
        emit("typing", JsonObject().apply {
            addProperty("conversationId", conversationId)
            addProperty("name", name)
        }, null)
    }

    fun emitMessageStatus(conversationId: String?, messageId: String?, status: String) {
        emit("status", JsonObject().apply {
            addProperty("conversationId", conversationId)
            addProperty("messageId", messageId)
            addProperty("status", status)
        }, null)
    }

    /** Pins ("pin") or unpins ("unpin") a message of a conversation; userId is who unpins. */
    fun emitTogglePin(pinnedMessage: PinnedMessageDetails?, type: String, conversationId: String?, userId: Int?) {
        emit("pin", JsonObject().apply {
            addProperty("type", type)
            addProperty("conversationId", conversationId)
            addProperty("userId", userId)
            add("pinnedMessage", gson.toJsonTree(pinnedMessage))
        }, null)
    }

    /** Whether the frame was queued on an open socket. */
    private fun emit(event: String, data: JsonObject, ack: Int?): Boolean {
        val frame = JsonObject().apply {
            addProperty("event", event)
            add("data", data)
            if (ack != null) addProperty("ack", ack)
        }
        val sent = webSocket?.send(frame.toString()) == true
        if (!sent) Logger.e(TAG, "Socket not connected: $event not sent")
        return sent
    }

    private fun receive(text: String) {
        val frame = JsonParser.parseString(text).asJsonObject
        when (frame.get("event")?.asString) {
            "message" -> {
                val event = gson.fromJson(frame.get("data"), MessageSocketEvent::class.java)
                val callback = frame.get("ack")?.asInt?.let { acks.remove(it) }
                if (callback != null) callback.onMessageEvent(event) else socketEvents.send(event)
            }
            "typing" -> socketEvents.send(gson.fromJson(frame.get("data"), TypingSocketEvent::class.java))
            "online" -> socketEvents.send(gson.fromJson(frame.get("data"), OnlineOfflineSocketEvent::class.java))
            "conversation" -> socketEvents.send(gson.fromJson(frame.get("data"), ConversationSocketEvent::class.java))
            "pin" -> socketEvents.send(gson.fromJson(frame.get("data"), TogglePinChatSocketEvent::class.java))
        }
    }

    // ---- chat list ----
    /** Closes the socket; the next connect opens a new one. */
    @Synchronized
    fun disconnect() {
        webSocket?.close(1000, null)
        webSocket = null
    }

    companion object {
        private const val TAG = "MessageRepository"
    }
}
