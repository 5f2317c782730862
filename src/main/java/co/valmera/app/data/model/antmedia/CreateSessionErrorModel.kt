/*
 * Holds the heading, alert text and button label the server sends when a class cannot be created;
 * any of them is null when missing.
 */
package co.valmera.app.data.model.antmedia

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** Why a class could not be made, as the server words its prompt. */
class CreateSessionErrorModel {
    @Expose @SerializedName("headingText") var headingText: String? = null
    @Expose @SerializedName("alertString") var alertString: String? = null
    @Expose @SerializedName("buttonText") var buttonText: String? = null
}
