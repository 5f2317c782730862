/*
 * Maps one homework's tutor-side details, and the AssignmentDetailResponse envelope that wraps
 * them under "data".
 */
package co.valmera.app.data.model.homework

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.notices.history.Attachment
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A homework as its tutor sees it: topic, due date, notes, attachments and the status filters. */
class AssignmentDetail {
    @Expose @SerializedName("id") var id: Int = 0
    @Expose @SerializedName("topic") var topic: String? = null
    @Expose @SerializedName("status") var status: String? = null
    @Expose @SerializedName("tutorName") var tutorName: String? = null
    @Expose @SerializedName("notes") var notes: String? = null
    /**
     * An absent submissionDate or totalStudents reads as -1, not 0, so a check for a missing value
     * must compare with -1.
     */
    @Expose @SerializedName("submissionDate") var submissionDate: Long = -1
    @Expose @SerializedName("lateSubmission") var lateSubmission: Int = 0
    @Expose @SerializedName("isApproveAssignment") var isApproveAssignment: Int = 0
    @Expose @SerializedName("totalStudents") var totalStudents: Int = -1
    @Expose @SerializedName("attachments") var attachments: ArrayList<Attachment>? = null
    /**
     * The status filters offered for this homework's student list, in the server's order.
     */
    @Expose @SerializedName("filters") var filters: ArrayList<StatusFilterModel>? = null
}

/**
 * Pairs BaseResponseModel's common fields with the homework under data, which is null when absent.
 */
class AssignmentDetailResponse : BaseResponseModel() {
    @Expose @SerializedName("data") var data: AssignmentDetail? = null
}
