/*
 * Title and subtitle of the fixed card as Gson maps them; each stays null when its key is absent.
 */
package co.valmera.app.data.model.dynamiccards.Fixed

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The fixed card at the top of the home tab: the tutor's subscription. */
class FixedModel {
    @Expose @SerializedName("title") var title: String? = null
    @Expose @SerializedName("subtitle") var subtitle: String? = null
}
