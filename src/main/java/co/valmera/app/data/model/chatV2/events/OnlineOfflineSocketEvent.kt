/*
 * Adds the conversation id and an online flag to the inherited context and type.
 */
package co.valmera.app.data.model.chatV2.events

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The other member of a conversation came online (isOnline 1) or went offline (0). */
class OnlineOfflineSocketEvent : BaseSocketEvent() {
    @Expose @SerializedName("conversationId") var conversationId: String? = null
    /**
     * Stays 0, offline, when the key is absent.
     */
    @Expose @SerializedName("isOnline") var isOnline: Int = 0
}
