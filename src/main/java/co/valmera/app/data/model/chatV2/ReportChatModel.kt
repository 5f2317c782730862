/*
 * Gson fills the report form. Each Reason's id is what a report sends back, and it reads 0 when
 * the key is absent.
 */
package co.valmera.app.data.model.chatV2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** What the report form offers: its title and the reasons to choose from. */
class ReportChatModel {
    @Expose @SerializedName("title") var title: String? = null
    @Expose @SerializedName("reasons") var reasons: ArrayList<Reason>? = null

    class Reason {
        @Expose @SerializedName("id") var id: Int = 0
        @Expose @SerializedName("name") var name: String? = null
    }
}
