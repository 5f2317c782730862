/*
 * Wraps the form under data, and data is null when that key is absent.
 */
package co.valmera.app.data.model.chatV2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The server's answer with the report form. */
class ReportConversationModel {
    @Expose @SerializedName("data") var data: ReportChatModel? = null
}
