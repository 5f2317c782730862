/*
 * Maps one student's submission of a homework, and the AssignmentStudentDetailResponse envelope
 * that wraps it under "data". The upper fields describe the student's answers, status and the
 * tutor's remarks. The lower group carries the homework itself for the student's own view. Fields
 * the JSON omits keep their defaults: null for objects and nullable numbers, 0 for id, studentId
 * and batchOwnerUserId, and false for canSubmit.
 */
package co.valmera.app.data.model.homework

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.notices.history.Attachment
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** One student's copy of a homework: the answers sent, the status and the tutor's remarks. */
class AssignmentStudentDetail {
    @Expose @SerializedName("id") var id: Int = 0
    @Expose @SerializedName("studentId") var studentId: Int = 0
    @Expose @SerializedName("studentName") var studentName: String? = null
    @Expose @SerializedName("imageUrl") var imageUrl: String? = null
    @Expose @SerializedName("status") var status: String? = null
    /**
     * statusColor and statusValueToShow are the display forms the server sends, kept apart from
     * the raw status key above.
     */
    @Expose @SerializedName("statusColor") var statusColor: String? = null
    @Expose @SerializedName("statusValueToShow") var statusValueToShow: String? = null
    /**
     * These times are nullable Longs, so an absent time reads as null, unlike AssignmentDetail's
     * -1 default.
     */
    @Expose @SerializedName("submittedOn") var submittedOn: Long? = null
    @Expose @SerializedName("submissionDate") var submissionDate: Long? = null
    @Expose @SerializedName("showOnPendingState") var showOnPendingState: Int? = null
    @Expose @SerializedName("tutorRemarks") var tutorRemarks: String? = null
    /**
     * answers holds the student's uploads and remarksAttachments holds the tutor's, both as the
     * notices Attachment model.
     */
    @Expose @SerializedName("answers") var answers: ArrayList<Attachment>? = null
    @Expose @SerializedName("remarksAttachments") var remarksAttachments: ArrayList<Attachment>? = null

    // ---- student homework ----
    @Expose @SerializedName("topic") var topic: String? = null
    @Expose @SerializedName("tutorName") var tutorName: String? = null
    @Expose @SerializedName("notes") var notes: String? = null
    @Expose @SerializedName("attachments") var attachments: ArrayList<Attachment>? = null
    @Expose @SerializedName("batchOwnerUserId") var batchOwnerUserId: Int = 0
    @Expose @SerializedName("conversationId") var conversationId: String? = null
    /** Whether the student may still send answers. */
    @Expose @SerializedName("canSubmit") var canSubmit: Boolean = false
}

/**
 * Pairs BaseResponseModel's common fields with the submission under data, which is null when
 * absent.
 */
class AssignmentStudentDetailResponse : BaseResponseModel() {
    @Expose @SerializedName("data") var data: AssignmentStudentDetail? = null
}
