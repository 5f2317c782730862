/*
 * Name, mobile and email of one contact; only the name defaults to an empty string rather than
 * null.
 */
package co.valmera.app.data.model.contact

import com.google.gson.annotations.SerializedName

/** A person picked from the phone's contacts (or suggested) to be added. */
class ContactModel {
    @SerializedName("name")
    var name: String = ""

    @SerializedName("mobile")
    var mobile: String? = null

    @SerializedName("email")
    var email: String? = null
}
