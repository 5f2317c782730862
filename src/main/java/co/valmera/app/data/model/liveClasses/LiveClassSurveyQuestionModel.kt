/*
 * Holds one survey question as Gson maps it from JSON. Each field stays null when its key is
 * missing, so readers must check it before use.
 */
package co.valmera.app.data.model.liveClasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A question of the survey after a live class, with its choices and the answer picked. */
class LiveClassSurveyQuestionModel {
    @Expose @SerializedName("id") var id: Int? = null
    @Expose @SerializedName("question") var question: String? = null
    @Expose @SerializedName("options") var options: ArrayList<String>? = null
    @Expose @SerializedName("answer") var answer: String? = null
}
