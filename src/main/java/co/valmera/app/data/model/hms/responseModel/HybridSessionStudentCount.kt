/*
 * Holds the server's active-student count for a hybrid session, under data.activeStudents.
 */
package co.valmera.app.data.model.hms.responseModel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The server's count of students in a hybrid live session. */
class HybridSessionStudentCount(
    @Expose @SerializedName("data") var data: Data = Data()
) {
    /**
     * A missing activeStudents key leaves 0, so an absent count reads as zero students.
     */
    class Data(
        @Expose @SerializedName("activeStudents") var activeStudents: Int = 0
    )
}
