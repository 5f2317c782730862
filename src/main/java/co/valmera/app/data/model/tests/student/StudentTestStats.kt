/*
 * Parses one test attempt's result and the per-section marks inside it. Marks are nullable
 * Doubles, so a missing score stays distinct from 0, and times and grade come as the server's
 * strings. When their keys are absent, rank defaults to 0, isEvaluated to false and the section
 * list to null.
 */
package co.valmera.app.data.model.tests.student

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** One attempt of a test as the student's result shows it: marks, grade, time, rank and sections. */
class StudentTestStats {
    @Expose @SerializedName("scoredMarks") var scoredMarks: Double? = null
    @Expose @SerializedName("maxMarks") var maxMarks: Double? = null
    @Expose @SerializedName("maxScoredMarks") var maxScoredMarks: Double? = null
    @Expose @SerializedName("avgMarks") var avgMarks: Double? = null
    @Expose @SerializedName("studentObtainedGrade") var studentObtainedGrade: String? = null
    @Expose @SerializedName("studentTimeTaken") var studentTimeTaken: String? = null
    @Expose @SerializedName("avgTimeTaken") var avgTimeTaken: String? = null
    @Expose @SerializedName("solutionUrl") var solutionUrl: String? = null
    /**
     * Declared val, so only parsing sets it; it is null when the attempt has no sections key.
     */
    @Expose @SerializedName("sections") val sectionsList: ArrayList<TestSectionStats>? = null
    /** 0 when the attempt has no rank. */
    @Expose @SerializedName("rank") var rank: Int = 0
    @Expose @SerializedName("isEvaluated") var isEvaluated: Boolean = false
    @Expose @SerializedName("submissionTime") var submissionTime: String? = null
}

/** A section's marks within an attempt. */
class TestSectionStats {
    @Expose @SerializedName("name") var name: String? = null
    @Expose @SerializedName("scoredMarks") var scoredMarks: Double? = null
    @Expose @SerializedName("maxMarks") var maxMarks: Double? = null
}
