/*
 * Gson-mapped details of a session: its id, the kind, ids and name of its entity, its stack type
 * and its scheduling.
 */
package co.valmera.app.data.model.common.deeplink

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A live class as a deeplink or a list names it: its session, what it is for and how it runs. */
class ParamList {
    @Expose @SerializedName("sessionId") var sessionId: Int? = null
    @Expose @SerializedName("entityType") var entityType: String? = null
    @Expose @SerializedName("entityIds") var entityIds: ArrayList<String>? = null
    @Expose @SerializedName("entityName") var entityName: String? = null
    @Expose @SerializedName("stackType") var stackType: String? = null
    /**
     * An Int flag, not a Boolean; null when absent.
     */
    @Expose @SerializedName("isScheduled") var isScheduled: Int? = null
    /**
     * False unless the JSON sets it.
     */
    @Expose @SerializedName("rejoin") var rejoin: Boolean = false
}
