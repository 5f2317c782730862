/*
 * Holds a student peer's room metadata, a single hand-raise stage that Gson maps under the
 * "handraiseStatus" key.
 */
package co.valmera.app.data.model.hms

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** What a student's peer carries as metadata in the live room: the stage of their hand raise (HR_REQ, HR_ACC...). */
class HmsStudentMetaData(handRaiseStatus: String? = null) {
    /**
     * The constructor argument only seeds this property.
     */
    @Expose @SerializedName("handraiseStatus") var handraiseStatus: String? = handRaiseStatus

    override fun toString() = "HmsStudentMetaData(handraiseStatus=$handraiseStatus)"
}
