/*
 * Shows a survey built at runtime from questions passed as JSON in the fragment's arguments, and
 * hands the answered list to a listener. newInstance serialises the survey id and questions with
 * Gson. onCreateView parses them back, adds a label and a radio group for each question, and
 * records a choice by writing it into that question's answer field. Submit passes that same list
 * to the listener and dismisses the dialog.
 */
package co.valmera.app.ui.antmedia.ui.session.newLive.endSession

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import co.valmera.app.data.model.liveClasses.LiveClassSurveyQuestionModel
import co.valmera.app.databinding.DialogLiveClassSurveyBinding
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** The organisation's survey after a live class: each question with its choices, then Submit. */
class SurveyDialogFragment : DialogFragment() {

    interface SurveyListener {
        fun onSurveySubmitted(surveyId: String, questionModelList: ArrayList<LiveClassSurveyQuestionModel>)
    }

    /**
     * When no listener has been set, Submit only dismisses the dialog.
     */
    private var listener: SurveyListener? = null

    fun setListener(listener: SurveyListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = DialogLiveClassSurveyBinding.inflate(inflater, container, false)
        // A missing id becomes an empty string instead of failing.
        val surveyId = requireArguments().getString(ARG_SURVEY_ID).orEmpty()
        val questions: ArrayList<LiveClassSurveyQuestionModel> = Gson().fromJson(
            requireArguments().getString(ARG_QUESTIONS), object : TypeToken<ArrayList<LiveClassSurveyQuestionModel>>() {}.type
        )
        questions.forEach { question ->
            binding.llQuestions.addView(TextView(requireContext()).apply { text = question.question })
            val group = RadioGroup(requireContext())
            question.options.orEmpty().forEach { option ->
                group.addView(RadioButton(requireContext()).apply {
                    text = option
                    // Each click overwrites the answer, so only the last choice counts. An
                    // unanswered question keeps the answer it arrived with.
                    setOnClickListener { question.answer = option }
                })
            }
            binding.llQuestions.addView(group)
        }
        binding.btnSubmit.setOnClickListener {
            listener?.onSurveySubmitted(surveyId, questions)
            dismiss()
        }
        return binding.root
    }

    companion object {
        const val TAG = "SurveyDialogFragment"
        private const val ARG_SURVEY_ID = "surveyId"
        private const val ARG_QUESTIONS = "questions"

        fun newInstance(surveyId: String, questions: ArrayList<LiveClassSurveyQuestionModel>) = SurveyDialogFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_SURVEY_ID, surveyId)
                // Stored as a JSON string, so onCreateView decodes a fresh list. Answers never
                // change the list the caller passed in.
                putString(ARG_QUESTIONS, Gson().toJson(questions))
            }
        }
    }
}
