/*
 * A Gson model of the create response; message defaults to empty and session to a fresh Session
 * whose fields are all null, so both are set even when the response leaves them out.
 */
package co.valmera.app.data.model.antmedia.createSessionRM

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The services' answer to a create: the session made and whether it may go live. */
class CreateData {
    @Expose @SerializedName("message") var message: String = ""
    @Expose @SerializedName("session") var session: Session = Session()

    class Session {
        @Expose @SerializedName("isLiveClassEliglible") var isLiveClassEliglible: Int? = null
        @Expose @SerializedName("showRechargeButton") var showRechargeButton: Int? = null
        @Expose @SerializedName("liveSessionId") var liveSessionId: Int? = null
        @Expose @SerializedName("title") var title: String? = null
    }
}
