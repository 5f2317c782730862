/*
 * Maps one filter option as a key and a name.
 */
package co.valmera.app.data.model.homework

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** One status the homework's student list can be filtered by; the first one is "all". */
class StatusFilterModel {
    /**
     * key identifies the status to filter by, and name is the text shown for it.
     */
    @Expose @SerializedName("key") var key: String? = null
    @Expose @SerializedName("name") var name: String? = null
}
