package co.valmera.app.data.model.videostore.content

import co.valmera.app.data.model.videostore.course.Label
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** An item of a course's content; for a test, its ids, attempts left, kind and result badge. */
class ContentBaseModel {
    @Expose @SerializedName("id") var id: Int = -1
    @Expose @SerializedName("name") var name: String? = null
    @Expose @SerializedName("courseId") var courseId: Int = -1
    @Expose @SerializedName("testId") var testId: String? = null
    @Expose @SerializedName("numberOfAttemptsRemaining") var numberOfAttemptsRemaining: Int = -1
    @Expose @SerializedName("typeOfTest") var typeOfTest: Int? = null
    @Expose @SerializedName("emblem") var emblem: Label? = null
}
