/*
 * Maps a post-class survey: an id that defaults to empty, and its questions, which are null when
 * absent.
 */
package co.valmera.app.data.model.liveClasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The survey the organisation asks after a live class. */
class LiveClassSurveyModel {
    @Expose @SerializedName("surveyId") var surveyId: String = ""
    @Expose @SerializedName("surveyDataList") var surveyDataList: ArrayList<LiveClassSurveyQuestionModel>? = null
}
