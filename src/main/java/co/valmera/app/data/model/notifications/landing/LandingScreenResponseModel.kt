/*
 * Maps the landing pages answer with Gson. Both fields are nullable, so a missing list or count is
 * left null rather than empty or zero.
 */
package co.valmera.app.data.model.notifications.landing

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The screens a notification can open, and how many notifications the tutor has sent. */
class LandingScreenResponseModel {
    @Expose @SerializedName("landingPages") var landingPages: ArrayList<LandingScreenModel>? = null
    @Expose @SerializedName("totalNotificationsSent") var totalNotificationsSent: Int? = null
}
