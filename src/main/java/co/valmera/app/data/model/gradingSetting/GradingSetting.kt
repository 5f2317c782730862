/*
 * Six nullable bands keyed "A" to "F", each with a nullable min and max; Response and Data unwrap
 * {"data": {"grades": ...}} to reach them.
 */
package co.valmera.app.data.model.gradingSetting

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The organisation's grade bands, {"A": {min, max}, ..., "F": {min, max}}; a band not used is absent. */
class GradingSetting {
    /**
     * An absent band stays null, so readers must check it before using its bounds.
     */
    @Expose @SerializedName("A") var gradeA: GradeRange? = null
    @Expose @SerializedName("B") var gradeB: GradeRange? = null
    @Expose @SerializedName("C") var gradeC: GradeRange? = null
    @Expose @SerializedName("D") var gradeD: GradeRange? = null
    @Expose @SerializedName("E") var gradeE: GradeRange? = null
    @Expose @SerializedName("F") var gradeF: GradeRange? = null

    class GradeRange {
        /**
         * Either bound may be null on its own.
         */
        @Expose @SerializedName("min") var min: Int? = null
        @Expose @SerializedName("max") var max: Int? = null
    }

    /** {"data": {"grades": {...}}}. */
    class Response {
        @Expose @SerializedName("data") var data: Data? = null
    }

    class Data {
        @Expose @SerializedName("grades") var grades: GradingSetting? = null
    }
}
