/*
 * Maps one page of a homework's students, and the AssignmentStudentsResponse envelope around it.
 */
package co.valmera.app.data.model.homework

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A page of a homework's students, with the count of all that match. */
class AssignmentStudentDetailsModel {
    @Expose @SerializedName("students") var students: ArrayList<AssignmentStudentDetail>? = null
    /**
     * Counts every matching student, not only this page, so it can exceed students.size; it reads
     * as 0 when absent.
     */
    @Expose @SerializedName("totalStudents") var totalStudents: Int = 0
}

class AssignmentStudentsResponse : BaseResponseModel() {
    @Expose @SerializedName("data") var data: AssignmentStudentDetailsModel? = null
}
