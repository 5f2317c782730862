/*
 * Describes one profile field as parsed from JSON: its key, display type, value, options and
 * placeholder. It also carries int flags for mandatory and editable, and an optional regular
 * expression for checking the value.
 */
package co.valmera.app.data.model.studentprofile.info

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** One field of a profile section: its kind, its value and whether it may be changed. */
class InfoItemModel {
    @Expose @SerializedName("key") var key: String? = null
    @Expose @SerializedName("subSectionName") var subSectionName: String? = null
    @Expose @SerializedName("type") var type: String? = null
    @Expose @SerializedName("value") var value: String? = null
    /** The options of a radio or spinner field, a JSON array of {label, value[, key]}. */
    @Expose @SerializedName("content") var content: String? = null
    @Expose @SerializedName("placeHolder") var placeHolder: String? = null
    /**
     * Int flags that stay null when the server leaves them out, so callers treat null separately
     * from 0.
     */
    @Expose @SerializedName("isMandatory") var isMandatory: Int? = null
    @Expose @SerializedName("isValueEditable") var isValueEditable: Int? = null
    @Expose @SerializedName("regularExpression") var regularExpression: String? = null
    @Expose @SerializedName("paymentMethodKey") var paymentMethodKey: String? = null
    /** A file picked on the device for this field, still to be uploaded on save. */
    var uploadFile: Boolean = false
}
