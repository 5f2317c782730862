/*
 * Loads a survey by the intent's survey id, renders its questions in a list, tracks the answers
 * and submits them. Three view model LiveData streams drive the screen. The survey result seeds
 * answer state and then builds the UI. The submit result closes the screen or keeps it open.
 * Option results are forwarded to the adapter. The adapter receives the selection maps and reports
 * edits back through the SurveyAnswerListener callbacks, and each updateSubmitState call enables
 * submit only when every required id is answered.
 */
package co.valmera.app.ui.student.onboardingKyc

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.data.model.kycSurvey.SurveyResponseData
import co.valmera.app.ui.base.BaseActivity
import errors.ApiErrorWrapper
import d9.ResourceStatus
import jc.ViewUtils
import co.valmera.app.databinding.ActivityStudentKycBinding
import utils.AppConstants
import survey.StudentKycViewModel
import survey.SurveyAnswerListener
import survey.SurveyQuestionAdapter

class StudentKycActivity : BaseActivity(), SurveyAnswerListener {

    private lateinit var binding: ActivityStudentKycBinding
    private lateinit var viewModel: StudentKycViewModel
    private var adapter: SurveyQuestionAdapter? = null
    private var surveyResponse: SurveyResponseData? = null
    /**
     * Selected option ids per question id, seeded from preselected options and replaced whole when
     * the adapter reports a new set.
     */
    private var selectedOptionsByQuestion: HashMap<String, HashSet<String>> = HashMap()
    private var textAnswers: HashMap<String, String> = HashMap()
    /**
     * Index of the preselected option for each single-select question.
     */
    private var singleSelectIndices: HashMap<String, Int?> = HashMap()

    private var requiredQuestionIds: HashSet<String> = HashSet()
    /**
     * Question ids with a non-empty answer, checked against requiredQuestionIds.
     */
    private var answeredQuestionIds: HashSet<String> = HashSet()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupViewModelAndBinding()
        setContentView(binding.root)
        // The root stays hidden until renderSurvey makes it visible.
        binding.root.visibility = View.GONE
        observeViewModel()

        viewModel.fetchSurvey(intent.getStringExtra("PARAM_SURVEY_ID"))
    }

    private fun observeViewModel() {
        // On success, state must be seeded before renderSurvey so the adapter and button see
        // preselected answers. On error, the API message is shown if present and the screen
        // closes.
        viewModel.getSurveyLiveData().observe(this, KycFunctionObserver {
            when (it.status) {
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    surveyResponse = it.data
                    collectQuestionState()
                    renderSurvey()
                }

                ResourceStatus.LOADING -> {
                    showProgressDialog()
                }

                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                    (it.error as? ApiErrorWrapper)?.getRetrofitException()?.getErrorMessage()?.let { errorMsg ->
                        showToast(errorMsg)
                    }
                    finish()
                }

                else -> {}
            }
        })

        viewModel.getSubmitLiveData().observe(this, KycFunctionObserver {
            when (it.status) {
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    it.data?.message?.let { message -> showToast(message) }
                    finish()
                }

                ResourceStatus.LOADING -> {
                    showProgressDialog()
                }

                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                    val apiError = it.error as? ApiErrorWrapper
                    apiError?.getRetrofitException()?.getErrorMessage()?.let { errorMsg ->
                        showToast(errorMsg)
                    }

                    //show error message, close screen on all errors except 400
                    val errorCode = apiError?.getRetrofitException()?.getCode()
                    // For example, code 400 keeps the screen open and 500 closes it. An error that
                    // is not an ApiErrorWrapper, or one with no code, also closes it.
                    if (apiError != null && errorCode != null) {
                        if (errorCode != 400) {
                            finish()
                        }
                    } else {
                        finish()
                    }
                }

                else -> {}
            }
        })

        // Successful option updates are forwarded to the adapter as a pair. Errors only hide the
        // progress dialog.
        viewModel.getOptionsLiveData().observe(this, KycFunctionObserver {
            when (it.status) {
                ResourceStatus.LOADING -> {
                    showProgressDialog()
                }

                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                }

                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    it.data?.let { pair ->
                        adapter?.updateQuestionOptions(pair.first, pair.second)
                    }
                }

                else -> {}
            }
        })
    }

    /**
     * Walks each question with an id, recording whether it is required, its preselected option ids
     * and, for single-select questions, the index of its selection. For example, if options 0 and
     * 2 are both selected, the index ends as 2. An option with a null id still marks its question
     * answered. State is only added, so a second load merges into it.
     */
    private fun collectQuestionState() {
        surveyResponse?.let { response ->
            response.questions.forEach { question ->
                val selectedIds = HashSet<String>()
                if (question.isRequired) {
                    question.id?.let { requiredQuestionIds.add(it) }
                }
                question.options.forEachIndexed { index, option ->
                    if (option.isSelected) {
                        option.id?.let { selectedIds.add(it) }
                        question.id?.let { answeredQuestionIds.add(it) }
                        if (question.type == AppConstants.SurveyQuestionType.SINGLE_SELECT.value) {
                            question.id?.let { singleSelectIndices[it] = index }
                        }
                    }
                }
                question.id?.let { selectedOptionsByQuestion.put(it, selectedIds) }
            }
        }
    }

    private fun setupViewModelAndBinding() {
        getAppComponent().inject(this)
        viewModel = ViewModelProvider(this, vmFactory).get(StudentKycViewModel::class.java)
        binding = ActivityStudentKycBinding.inflate(layoutInflater)
    }

    private fun renderSurvey() {
        updateSubmitState()
        binding.root.visibility = View.VISIBLE
        binding.tvTitle.text = surveyResponse?.headerInfo?.title

        // Only the empty case changes visibility.
        if (surveyResponse?.headerInfo?.instruction.isNullOrEmpty()) {
            binding.tvInstruction.visibility = View.GONE
        } else {
            binding.tvInstruction.text = surveyResponse?.headerInfo?.instruction
        }


        // The button hides only when the extra equals "true". A missing extra compares false, so
        // the button shows.
        binding.btnClose.visibility = ViewUtils.getVisibility(
            !intent.getStringExtra("PARAM_SCREEN_BLOCKED").equals("true")
        )

        // Without questions the adapter stays null and the list is empty.
        adapter = surveyResponse?.questions?.let {
            SurveyQuestionAdapter(
                this,
                it,
                this,
                selectedOptionsByQuestion,
                singleSelectIndices
            )
        }
        binding.rvQuestions.adapter = adapter
        binding.rvQuestions.layoutManager = LinearLayoutManager(this)

        binding.btnSubmit.setOnClickListener(this::onSubmitClicked)
        binding.btnClose.setOnClickListener(this::onBackClicked)
    }

    private fun onBackClicked(v: View?) {
        onBackPressed()
    }


    /**
     * Results arrive through the submit observer.
     */
    private fun onSubmitClicked(v: View?) {
        viewModel.submitSurvey(
            selectedOptionsByQuestion,
            textAnswers,
            intent.getStringExtra("PARAM_SURVEY_ID")
        )
    }


    override fun onAnswerChanged(
        questionId: String,
        selectedOptions: HashSet<String>?,
        textAnswer: String?
    ) {
        // A text answer wins: if both values are given, only textAnswers changes.
        if (textAnswer != null) {
            textAnswers[questionId] = textAnswer
        } else if (selectedOptions != null) {
            selectedOptionsByQuestion[questionId] = selectedOptions
        }

        // For example, an empty option set with no text removes the question from the answered
        // set.
        if (ViewUtils.hasText(textAnswer) || !selectedOptions.isNullOrEmpty())
            answeredQuestionIds.add(questionId)
        else
            answeredQuestionIds.remove(questionId)

        updateSubmitState()
    }

    override fun updateSubmitState() {
        // An empty required set makes containsAll true, so submit is enabled.
        binding.btnSubmit.isEnabled = answeredQuestionIds.containsAll(requiredQuestionIds)
    }


    override fun onAnswerCleared(questionId: String?) {
        answeredQuestionIds.remove(questionId)
    }

    override fun onBackPressed() {

        // On a blocked screen, back submits the current answers and leaves closing to the submit
        // observer.
        if (intent.getStringExtra("PARAM_SCREEN_BLOCKED").equals("true")) {
            viewModel.submitSurvey(
                selectedOptionsByQuestion,
                textAnswers,
                intent.getStringExtra("PARAM_SURVEY_ID")
            )
        } else {
            finish()
        }
    }

    override fun onOptionChanged(answer: String?, optionId: String, position: Int) {
        // Ignored until a survey with an id has loaded. The result returns through the options
        // observer.
        surveyResponse?.id?.let {
            viewModel.updateOption(
                it,
                answer,
                optionId,
                position
            )
        }

    }

    companion object

}
