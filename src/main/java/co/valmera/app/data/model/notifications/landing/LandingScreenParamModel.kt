/*
 * Maps one landing parameter with Gson. Its values are a list of NameId choices, which stays null,
 * not empty, when the key is absent.
 */
package co.valmera.app.data.model.notifications.landing

import co.valmera.app.data.model.base.NameId
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A parameter a landing screen takes (a batch, a course...): its label and the values to pick from. */
class LandingScreenParamModel {
    @Expose @SerializedName("label") var label: String? = null
    @Expose @SerializedName("values") var values: ArrayList<NameId>? = null
}
