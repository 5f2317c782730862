/*
 * Gson fills this with one ParticipantsResponse under data. Its list of ChatUser is null when
 * participantList is absent.
 */
package co.valmera.app.data.model.chatV2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A page of a conversation's members. */
class ConversationParticipantsModel {
    @Expose @SerializedName("data") var participantsResponse: ParticipantsResponse? = null

    class ParticipantsResponse {
        @Expose @SerializedName("participantList") var participantList: ArrayList<ChatUser>? = null
    }
}
