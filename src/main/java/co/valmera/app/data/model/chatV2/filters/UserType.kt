/*
 * Id and name of one filter choice; Serializable, so it can be put in a Bundle or Intent extra.
 */
package co.valmera.app.data.model.chatV2.filters

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** One choice of a recipient filter: a user type, a batch, a course or an app-downloads option. */
class UserType : Serializable {
    /**
     * 0 when the key is absent.
     */
    @Expose @SerializedName("id") var id: Int = 0
    @Expose @SerializedName("name") var name: String? = null
}
