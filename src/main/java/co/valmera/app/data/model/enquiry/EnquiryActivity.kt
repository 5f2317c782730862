/*
 * One planned activity as Gson maps it: type, end time and status stay strings, and the id is -1
 * until set.
 */
package co.valmera.app.data.model.enquiry

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A call, demo or counselling session planned for an enquiry, due by its end time. */
class EnquiryActivity {
    @Expose @SerializedName("id") var id: Int = -1
    @Expose @SerializedName("type") var type: String? = null
    @Expose @SerializedName("endTime") var endTime: String? = null
    @Expose @SerializedName("status") var status: String? = null
}
