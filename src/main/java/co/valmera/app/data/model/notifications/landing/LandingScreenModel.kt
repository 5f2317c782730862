/*
 * Maps one landing screen option with Gson. Every field is nullable, and paramOne and paramTwo
 * each hold a LandingScreenParamModel, so a screen lists at most two parameters here.
 */
package co.valmera.app.data.model.notifications.landing

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A screen a notification can open: its name, value (the screen), type ("url" takes a web address) and parameters. */
class LandingScreenModel {
    @Expose @SerializedName("name") var name: String? = null
    @Expose @SerializedName("value") var value: String? = null
    @Expose @SerializedName("type") var type: String? = null
    @Expose @SerializedName("paramOne") var paramOne: LandingScreenParamModel? = null
    @Expose @SerializedName("paramTwo") var paramTwo: LandingScreenParamModel? = null
}
