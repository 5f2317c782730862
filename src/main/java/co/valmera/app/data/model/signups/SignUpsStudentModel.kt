/*
 * A signed-up student as parsed from the list response, Serializable so it can be put in a Bundle.
 */
package co.valmera.app.data.model.signups

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** A student who signed up on the app; the mobile may come masked, the unmasked one is fetched apart. */
class SignUpsStudentModel : Serializable {
    /**
     * -1 until parsing supplies an id.
     */
    @Expose @SerializedName("id") var id: Int = -1
    @Expose @SerializedName("name") var name: String? = null
    @Expose @SerializedName("mobile") var mobile: String? = null
    @Expose @SerializedName("batchCount") var batchCount: Int = 0
    /**
     * Has no JSON annotation and stays null until the unmasked number is set on the device.
     */
    var unMaskedMobile: String? = null
}
