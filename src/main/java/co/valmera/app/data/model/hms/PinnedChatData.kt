/*
 * Holds the pinned chat message and its sender's name as Gson reads them.
 */
package co.valmera.app.data.model.hms

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The chat message the tutor pinned in a live session; both empty when nothing is pinned. */
class PinnedChatData(
    @Expose @SerializedName("message") var message: String? = "",
    @Expose @SerializedName("name") var name: String? = ""
) {
    /**
     * Only message decides the result: a null or empty message counts as empty whatever name
     * holds.
     */
    fun isEmpty(): Boolean = message.isNullOrEmpty()
}
