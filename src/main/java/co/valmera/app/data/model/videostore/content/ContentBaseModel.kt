/*
 * Parses one content item of a store course. When absent, ids, attempts left and the test kind
 * fall back to -1 or null, and url and videoTab fall back to empty strings, so callers can use
 * them without null checks. lastSeek and durationInMiliSecond are Longs that default to 0.
 */
package co.valmera.app.data.model.videostore.content

import co.valmera.app.data.model.videostore.course.Label
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A video, file or test of a course as a store page hands it over; for a test, its ids, attempts
 * left, kind and result badge.
 */
class ContentBaseModel {
    @Expose @SerializedName("id") var id: Int = -1
    @Expose @SerializedName("name") var name: String? = null
    @Expose @SerializedName("courseId") var courseId: Int = -1
    @Expose @SerializedName("testId") var testId: String? = null
    /**
     * -1 when the server sends no count, which keeps it distinct from a real 0 attempts left.
     */
    @Expose @SerializedName("numberOfAttemptsRemaining") var numberOfAttemptsRemaining: Int = -1
    @Expose @SerializedName("typeOfTest") var typeOfTest: Int? = null
    @Expose @SerializedName("emblem") var emblem: Label? = null
    @Expose @SerializedName("url") var url: String = ""
    @Expose @SerializedName("format") var format: String? = null
    @Expose @SerializedName("lastSeek") var lastSeek: Long = 0L
    @Expose @SerializedName("durationInMiliSecond") var durationInMiliSecond: Long = 0L
    @Expose @SerializedName("videoTab") var videoTab: String = ""
    @Expose @SerializedName("contentHashId") var contentHashId: String? = null
}
