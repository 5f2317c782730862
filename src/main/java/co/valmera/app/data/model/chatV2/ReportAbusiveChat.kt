package co.valmera.app.data.model.chatV2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A report of a conversation: the reasons chosen (ids from ReportChatModel) and what the user wrote. */
class ReportAbusiveChat(
    @Expose @SerializedName("conversationId") var conversationId: String?,
    @Expose @SerializedName("description") var description: String?,
    @Expose @SerializedName("reasonIds") var reasonIds: ArrayList<Int>?
)
