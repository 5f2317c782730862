/*
 * Holds the profile owner's details parsed from a profile response, Serializable so it can be put
 * in a Bundle. The Int flags are nullable, so a missing value stays distinct from 0.
 */
package co.valmera.app.data.model.studentprofile

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** Who a profile shows: name, photo, contact, role and whether the viewer may edit it. */
class MetaData : java.io.Serializable {
    /**
     * -1 until parsing sets it, meaning no user.
     */
    @Expose @SerializedName("userId") var userId: Int = -1
    @Expose @SerializedName("studentId") var studentId: Int? = null
    @Expose @SerializedName("name") var name: String? = null
    @Expose @SerializedName("imageUrl") var imageUrl: String? = null
    @Expose @SerializedName("mobile") var mobile: String? = null
    @Expose @SerializedName("email") var email: String? = null
    @Expose @SerializedName("type") var type: Int? = null
    @Expose @SerializedName("isActive") var isActive: Int? = null
    /**
     * An int flag rather than a Boolean; null when the server leaves it out.
     */
    @Expose @SerializedName("hasProfileEditingPermission") var hasProfileEditingPermission: Int? = null
}
