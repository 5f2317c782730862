package co.valmera.app.data.model.chatV2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** A person who can be messaged: their name and picture, type, label and conversation rights. */
class ChatUser : Serializable {
    @Expose @SerializedName("id") var id: Int? = null
    @Expose @SerializedName("name") var name: String? = null
    @Expose @SerializedName("imageUrl") var imageUrl: String? = null
    @Expose @SerializedName("subName") var subName: String? = null
    @Expose @SerializedName("userType") var userType: Int? = null
    @Expose @SerializedName("label") var label: String? = null
    @Expose @SerializedName("permissions") var permissions: Permissions? = null
}
