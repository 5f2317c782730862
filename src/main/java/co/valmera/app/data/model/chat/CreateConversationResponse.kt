/*
 * Gson fills this pair of classes from the conversation call.
 */
package co.valmera.app.data.model.chat

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The server's answer when a conversation is looked up or started: its id, and isExisting 1 when it already was there. */
class CreateConversationResponse {
    @Expose @SerializedName("data") var conversationDetail: ConversationDetail? = null

    class ConversationDetail {
        @Expose @SerializedName("conversationId") var conversationId: String? = null
        /**
         * JvmName makes Java callers use getIsExisting() instead of Kotlin's default isExisting()
         * getter. The value is 0 when the key is absent.
         */
        @Expose @SerializedName("isExisting") @get:JvmName("getIsExisting") var isExisting: Int = 0
    }
}
