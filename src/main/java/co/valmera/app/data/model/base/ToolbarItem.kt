/*
 * Gson fills the icon's image address, the DeeplinkModel it opens and an optional CoachMark; any
 * of them may be null when the server leaves it out. CoachMark's fields are vals, so only Gson
 * sets them, through reflection, and code can only read them.
 */
package co.valmera.app.data.model.base

import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** An icon the server puts on the home's toolbar: the screen it opens and its coach mark. */
class ToolbarItem {
    @Expose @SerializedName("iconUrl") var iconUrl: String? = null
    @Expose @SerializedName("deeplink") var deeplink: DeeplinkModel? = null
    @Expose @SerializedName("coachMark") var coachMark: CoachMark? = null

    class CoachMark {
        @Expose @SerializedName("coachMarkText") val coachMarkText: String? = null
        @Expose @SerializedName("ctaText") val ctaText: String? = null
        /**
         * Nullable, so an answer without a count gives null rather than 0.
         */
        @Expose @SerializedName("visibilityCount") val visibilityCount: Int? = null
    }
}
