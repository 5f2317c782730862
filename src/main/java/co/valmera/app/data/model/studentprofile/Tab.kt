/*
 * A profile tab parsed from JSON. tabName is an Int type code, not text; tabNameToShow is the
 * title shown.
 */
package co.valmera.app.data.model.studentprofile

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** One tab of a profile: its type (AppConstants.TabType) and the title shown. */
class Tab : java.io.Serializable {
    @Expose @SerializedName("tabName") var tabName: Int? = null
    @Expose @SerializedName("tabNameToShow") var tabNameToShow: String? = null
    @Expose @SerializedName("webEngageEventName") var webEngageEventName: String? = null
}
