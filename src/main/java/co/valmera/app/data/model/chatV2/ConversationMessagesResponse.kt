/*
 * Gson fills this response for a page of messages.
 */
package co.valmera.app.data.model.chatV2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A page of a conversation's messages, oldest first, with the conversation itself. */
class ConversationMessagesResponse {
    @Expose @SerializedName("data") var data: Data? = null

    class Data {
        /**
         * Starts as an empty list, so a response with no messages key still gives a list to
         * iterate rather than null.
         */
        @Expose @SerializedName("messages") var messages: ArrayList<MessageV2> = ArrayList()
        @Expose @SerializedName("conversation") var conversation: Conversation? = null
    }
}
