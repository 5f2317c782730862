/*
 * Holds only the help mobile number, which is null when the server sends none.
 */
package co.valmera.app.data.model.tabs

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** Who a tutor calls for help from the grow tab. */
class CallHelpModel {
    @Expose @SerializedName("mobile") var mobile: String? = null
}
