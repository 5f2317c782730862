package co.valmera.app.data.model.chatV2.events

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** An event the server pushed over the app's socket. */
open class GlobalSocketEvent {
    /** What the event is about, such as "chat". */
    @Expose @SerializedName("context") var context: String? = null

    /** What happened, such as "message". */
    @Expose @SerializedName("type") var type: String? = null
}
