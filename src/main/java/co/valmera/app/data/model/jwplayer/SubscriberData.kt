/*
 * Maps one item's watch progress. It is Serializable, so it can be stored or passed as one object,
 * and every field is nullable, so absent values read as null.
 */
package co.valmera.app.data.model.jwplayer

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** Watch progress of one content item, kept on the device until it is synced. */
class SubscriberData : Serializable {
    @Expose @SerializedName("id") var id: String? = null
    @Expose @SerializedName("timeStamp") var timeStamp: Long? = null
    @Expose @SerializedName("lastSeek") var lastSeek: Long? = null
    @Expose @SerializedName("watchDuration") var watchDuration: Long? = null
}
