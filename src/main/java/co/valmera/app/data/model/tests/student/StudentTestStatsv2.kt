/*
 * Parses a result that holds up to two StudentTestStats, the first and the last attempt, each null
 * when the server sends none, plus a label.
 */
package co.valmera.app.data.model.tests.student

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A student's result for a test: the first and the last attempt, and the result's label. */
class StudentTestStatsv2 {
    @Expose @SerializedName("resultLabel") var resultLabel: String? = null
    @Expose @SerializedName("firstAttempt") var firstAttempt: StudentTestStats? = null
    @Expose @SerializedName("lastAttempt") var lastAttempt: StudentTestStats? = null
}
