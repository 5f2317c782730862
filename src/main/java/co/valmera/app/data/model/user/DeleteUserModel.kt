/*
 * A registered user row parsed from JSON; id and type default to -1 when absent.
 */
package co.valmera.app.data.model.user

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A registered student or parent as the registered-users list shows them. */
class DeleteUserModel {
    @Expose @SerializedName("id") var id: Int = -1
    @Expose @SerializedName("name") var name: String? = null
    @Expose @SerializedName("imageUrl") var imageUrl: String? = null
    @Expose @SerializedName("mobile") var mobile: String? = null
    @Expose @SerializedName("type") var type: Int = -1
    /**
     * Selection state kept on the device with no JSON annotation; false until the user picks the
     * row.
     */
    var isSelected: Boolean = false
}
