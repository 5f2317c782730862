package co.valmera.app.data.model.chatV2.filters

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One choice of a recipient filter: a user type, a batch, a course or an app-downloads option.
 * Choices are equal by id and name, as one that comes back from another screen is a copy.
 */
data class UserType(
    @Expose @SerializedName("id") var id: Int = 0,
    @Expose @SerializedName("name") var name: String? = null
) : Serializable
