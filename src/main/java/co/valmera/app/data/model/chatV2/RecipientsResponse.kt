/*
 * Gson fills this page of recipients under data.
 */
package co.valmera.app.data.model.chatV2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A page of the users a message can go to, with their total and the cap on a group's size (-1 none). */
class RecipientsResponse {
    @Expose @SerializedName("data") var data: Data? = null

    class Data {
        @Expose @SerializedName("users") var users: ArrayList<ChatUser>? = null
        /**
         * totalCount keeps -1 when the key is absent, which tells a missing total apart from zero
         * users.
         */
        @Expose @SerializedName("totalCount") var totalCount: Int = -1
        @Expose @SerializedName("maxRecipientAllowed") var maxRecipientAllowed: Int = -1
    }
}
