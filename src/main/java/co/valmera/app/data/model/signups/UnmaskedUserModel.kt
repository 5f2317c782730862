/*
 * Parses the unmasked contact response, where the plain mobile sits under "maskedData"; both
 * levels stay null when absent.
 */
package co.valmera.app.data.model.signups

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A user's contact details without the organisation's masking. */
class UnmaskedUserModel {
    @Expose @SerializedName("maskedData") var maskedData: MaskedData? = null

    class MaskedData {
        @Expose @SerializedName("mobile") var mobile: String? = null
    }
}
