/*
 * Maps a survey to answer, with its question and option lists, plus two envelopes. SurveyResponse
 * carries the whole survey. SurveyOptionsResponse carries the options sent after the user picks an
 * option that has dependents. Those options share the Option type with each question's own
 * options, and questionId names the question they belong to. Every list defaults to an empty
 * ArrayList, so a missing key gives an empty list rather than null.
 */
package co.valmera.app.data.model.kycSurvey

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A survey the student answers: its heading and its questions, each with its options. */
class SurveyResponseData {
    @Expose @SerializedName("id") var id: String? = null
    @Expose @SerializedName("headerInfo") var headerInfo: HeaderInfo? = null
    @Expose @SerializedName("questions") var questions: ArrayList<Question> = ArrayList()

    class HeaderInfo {
        @Expose @SerializedName("title") var title: String? = null
        @Expose @SerializedName("instruction") var instruction: String? = null
    }

    class Question {
        @Expose @SerializedName("id") var id: String? = null
        @Expose @SerializedName("title") var title: String? = null
        /** single_select, multi_select or text. */
        @Expose @SerializedName("type") var type: String? = null
        /**
         * Reads as false unless the server marks the question as required.
         */
        @Expose @SerializedName("isRequired") var isRequired: Boolean = false
        @Expose @SerializedName("options") var options: ArrayList<Option> = ArrayList()
    }

    class Option {
        @Expose @SerializedName("id") var id: String? = null
        @Expose @SerializedName("text") var text: String? = null
        /**
         * Defaults to false, so options arrive unselected unless the server says otherwise.
         */
        @Expose @SerializedName("isSelected") var isSelected: Boolean = false
        /** Whether choosing it changes the options of the question it leads to. */
        @Expose @SerializedName("hasDependents") var hasDependents: Boolean = false
    }
}

class SurveyResponse : BaseResponseModel() {
    @Expose @SerializedName("data") var data: SurveyResponseData? = null
}

/** The options a chosen option leads to, for the question they belong to. */
class SurveyOptionsResponse : BaseResponseModel() {
    @Expose @SerializedName("data") var data: Data? = null

    class Data {
        /**
         * Names the question that the returned options belong to; null when absent.
         */
        @Expose @SerializedName("questionId") var questionId: String? = null
        @Expose @SerializedName("options") var options: ArrayList<SurveyResponseData.Option> = ArrayList()
    }
}
