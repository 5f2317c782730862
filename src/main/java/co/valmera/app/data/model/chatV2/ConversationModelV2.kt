/*
 * Gson fills ConversationModelV2 with one ConversationResponse under data. That response carries
 * the page of conversations, the student groups link, and the chat list's heading and create-sheet
 * options.
 */
package co.valmera.app.data.model.chatV2

import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The server's answer with conversations: a page of them, and the link to the student groups. */
class ConversationModelV2 {
    @Expose @SerializedName("data") var conversationResponse: ConversationResponse? = null

    class ConversationResponse {
        /**
         * Nullable, unlike the message list in ConversationMessagesResponse, so a response without
         * conversationList leaves it null.
         */
        @Expose @SerializedName("conversationList") var conversationList: ArrayList<Conversation>? = null
        @Expose @SerializedName("studentGroups") var studentGroups: StudentGroups? = null

        // ---- chat list ----
        /** The list's heading, its subtitle, and the create sheet's options. */
        @Expose @SerializedName("title") var title: String? = null
        @Expose @SerializedName("subtitle") var subtitle: String? = null
        @Expose @SerializedName("bottomSheetOptions") var bottomSheetOptions: ArrayList<BottomSheetOption>? = null
    }

    /** The chat list's "student groups" link: its title and where it goes. */
    class StudentGroups {
        /**
         * Both fields are null when their keys are absent.
         */
        @Expose @SerializedName("title") var title: String? = null
        @Expose @SerializedName("deeplink") var deeplink: DeeplinkModel? = null
    }
}
