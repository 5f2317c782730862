/*
 * Shows the screen that follows a live session, built from the launch extras that newIntent packs
 * and readIntentExtras copies into EndSessionViewModel. onCreate sets window flags, then inflates
 * the binding and gets the view model. It then runs readIntentExtras, initViews and
 * setUpDataObservers in that order, because the last two read fields the first fills. initViews
 * picks status texts and button actions from the recording flag, student count and who ended the
 * session. setUpDataObservers can start a survey after a short delay. It also shows
 * SurveyDialogFragment from surveyData and reports submitSurvey results through feedbackData.
 */
package co.valmera.app.ui.antmedia.ui.session.newLive.endSession

import android.content.Context
import android.content.Intent
import android.view.Window
import android.view.WindowManager
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.liveClasses.LiveClassSurveyQuestionModel
import co.valmera.app.ui.base.BaseActivity
import com.bumptech.glide.Glide
import errors.ApiErrorWrapper
import d9.ResourceStatus
import extensions.hide
import extensions.isOne
import extensions.show
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import co.valmera.app.databinding.EndSessionBinding
import viewmodel.EndSessionViewModel
import mj.DeeplinkHandler
import mj.Logger
import dialog.MessageDialog
import com.vanniktech.emoji.EmojiManager
import com.vanniktech.emoji.google.GoogleEmojiProvider
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import javax.inject.Inject
import data.DataManager

/**
 * Implements SurveyDialogFragment.SurveyListener so the survey dialog opened in setUpDataObservers
 * can hand its answers back through onSurveySubmitted.
 */
class EndSessionActivity : BaseActivity(), SurveyDialogFragment.SurveyListener {
    private lateinit var binding: EndSessionBinding
    lateinit var mEndSessionViewModel: EndSessionViewModel


    @Inject
    lateinit var dataManager: DataManager
    /**
     * Trial and purchase flags stay on the activity rather than the view model; readIntentExtras
     * sets them and only initViews reads them, to decide whether the buy-courses card appears.
     */
    private var isCoursePurchased: Boolean = false
    /**
     * Declared nullable, but readIntentExtras always assigns it from getBooleanExtra, so after
     * onCreate it is true or false.
     */
    private var isTrialClass: Boolean? = false

    /**
     * Each key below is written by newIntent and read back by readIntentExtras or a click handler,
     * so renaming a constant keeps both sides matched.
     */
    companion object {

        const val PARAM_TITLE = "PARAM_TITLE"
        const val PARAM_IS_TUTOR = "PARAM_IS_TUTOR"
        const val PARAM_IS_NEW_SERVICES_ENABLED = "PARAM_IS_NEW_SERVICES_ENABLED"
        const val PARAM_IS_STUDENT_COUNT = "PARAM_IS_STUDENT_COUNT"
        const val PARAM_IS_TUTOR_END = "PARAM_IS_TUTOR_END"
        const val LIVE_SESSION_ID = "LIVE_SESSION_ID"
        const val PARAM_WHO_CALLED_ME = "PARAM_WHO_CALLED_ME"
        const val PARAM_IS_AGORA = "PARAM_IS_AGORA"
        const val PARAM_LIST = "PARAM_LIST"
        const val PARAM_SCREEN_TYPE = "PARAM_SCREEN_TYPE"
        const val PARAM_ENTITY_TYPE = "PARAM_ENTITY_TYPE"
        const val PARAM_APP_LOGO_URL = "PARAM_APP_LOGO_URL"
        const val PARAM_IS_TRIAL_COURSE_NAME = "PARAM_IS_TRIAL_COURSE_NAME"
        const val PARAM_IS_TRIAL_CLASS = "PARAM_IS_TRIAL_CLASS"
        const val PARAM_IS_TRIAL_COURSE_DEC = "PARAM_IS_TRIAL_COURSE_DEC"
        const val PARAM_IS_TRIAL_COURSE_URL = "PARAM_IS_TRIAL_COURSE_URL"
        const val PARAM_IS_COURSE_PURCHASED = "PARAM_IS_COURSE_PURCHASED"
        const val PARAM_COURSE_ID = "PARAM_COURSE_ID"
        /**
         * Packs every argument into extras under the companion keys. Nullable arguments such as
         * isAgora, isTrialClass and baseCourseId go in boxed; when null, the getIntExtra and
         * getBooleanExtra reads fall back to their defaults (-1 and false).
         */
        fun newIntent(
            context: Context, sessionName: String,
            isTutor: Boolean,
            isNewServicesEnabled: Boolean,
            isTutorEnd: Boolean,
            studentCount: String?,
            liveSessionId: Int,
            whoCalledMe: String?,
            isAgora :Int? ,
            list : String?,
            sccreen : String?,
            entityType: String?,
            appLogoUrl  :String?,
            isTrialClass :Boolean? ,
            trialCourseName :String? ,
            description :String,
            imageUrl :String ,
            isCoursePurchased :Boolean ,
            baseCourseId :Int?
        ): Intent {
            return Intent(context, EndSessionActivity::class.java).putExtra(
                PARAM_TITLE,
                sessionName
            ).putExtra(PARAM_IS_TUTOR, isTutor
            ).putExtra(PARAM_IS_NEW_SERVICES_ENABLED, isNewServicesEnabled
            ).putExtra(PARAM_IS_TUTOR_END, isTutorEnd
            ).putExtra(PARAM_IS_STUDENT_COUNT, studentCount
            ).putExtra(LIVE_SESSION_ID, liveSessionId
            ).putExtra(PARAM_WHO_CALLED_ME, whoCalledMe
            ).putExtra(PARAM_IS_AGORA, isAgora
            ).putExtra(PARAM_LIST, list
            ).putExtra(PARAM_SCREEN_TYPE, sccreen
            ).putExtra(PARAM_ENTITY_TYPE, entityType
            ).putExtra(PARAM_APP_LOGO_URL, appLogoUrl
            ).putExtra(PARAM_IS_TRIAL_CLASS, isTrialClass
            ).putExtra(PARAM_IS_TRIAL_COURSE_NAME, trialCourseName
            ).putExtra(PARAM_IS_TRIAL_COURSE_DEC, description
            ).putExtra(PARAM_IS_TRIAL_COURSE_URL, imageUrl
            ).putExtra(PARAM_IS_COURSE_PURCHASED, isCoursePurchased
            ).putExtra(PARAM_COURSE_ID, baseCourseId)
        }
    }

    /**
     * Copies extras into the view model with fallbacks: "" for missing strings, 0 for the session
     * id, -1 for isAgora and false for flags. For PARAM_LIST only its presence is stored;
     * navigateAfterSession reads the string again from the intent.
     */
    private fun readIntentExtras() {
        with(intent.extras) {
            mEndSessionViewModel.sessionTitle = this?.getString(PARAM_TITLE) ?: ""
        }
        mEndSessionViewModel.isNewServicesEnabled =
            intent.extras?.getBoolean(PARAM_IS_NEW_SERVICES_ENABLED) ?: false
        mEndSessionViewModel.studentCount = intent.extras?.getString(PARAM_IS_STUDENT_COUNT) ?: ""
        mEndSessionViewModel.isTutor = intent.getBooleanExtra(PARAM_IS_TUTOR, false)
        mEndSessionViewModel.isTutorEnd = intent.getBooleanExtra(PARAM_IS_TUTOR_END, false)
        // Bundle.getInt already returns 0 for a missing key; the elvis only covers an intent with
        // no extras bundle at all.
        mEndSessionViewModel.liveSessionId =  intent.extras?.getInt(LIVE_SESSION_ID) ?: 0
        mEndSessionViewModel.whoCalledMe = intent.getStringExtra(PARAM_WHO_CALLED_ME) ?: ""
        mEndSessionViewModel.isAgora = intent.getIntExtra(PARAM_IS_AGORA, -1)
        mEndSessionViewModel.screenType = intent.getStringExtra(PARAM_SCREEN_TYPE) ?: ""
        mEndSessionViewModel.entityType = intent.getStringExtra(PARAM_ENTITY_TYPE) ?: ""
        mEndSessionViewModel.appLogoUrl = intent.getStringExtra(PARAM_APP_LOGO_URL) ?: ""
        mEndSessionViewModel.trialCourseUrl = intent.getStringExtra(PARAM_IS_TRIAL_COURSE_URL) ?: ""
        mEndSessionViewModel.trialCourseDesc = intent.getStringExtra(PARAM_IS_TRIAL_COURSE_DEC) ?: ""
        mEndSessionViewModel.trialCourseName = intent.getStringExtra(PARAM_IS_TRIAL_COURSE_NAME) ?: ""
        isTrialClass = intent.getBooleanExtra(PARAM_IS_TRIAL_CLASS, false)
        isCoursePurchased = intent.getBooleanExtra(PARAM_IS_COURSE_PURCHASED, false)
        mEndSessionViewModel.hasParamList = intent.getStringExtra(PARAM_LIST) != null
    }


    /**
     * requestWindowFeature must come before any content is set, so the window setup runs ahead of
     * super.onCreate and setContentView. FLAG_SECURE keeps the screen out of screenshots and
     * screen recording.
     */
    override fun onCreate(state: Bundle?) {
        EmojiManager.destroy()
        EmojiManager.install(GoogleEmojiProvider())
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        super.onCreate(state)
        binding = EndSessionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The view model has to exist before readIntentExtras writes into it and before the view
        // setup reads it back.
        mEndSessionViewModel = ViewModelProvider(this, vmFactory).get(
            EndSessionViewModel::class.java)
        readIntentExtras()
        initViews()
        setUpDataObservers()

    }

    /**
     * Builds a deeplink back into the session screen, starts it, and then finishes so this end
     * screen is not left behind. With a param list the list string and the view model's screen are
     * passed through. Otherwise the entity id goes into paramTwo for "OPEN_VIDU_SCHEDULED" and
     * into paramOne for any other screen. For example, entityId 42 on another screen gives
     * paramOne "42". Both paths add the batch name as an extra.
     */
    private fun navigateAfterSession() {
        if (mEndSessionViewModel.hasParamList) {
            // hasParamList was true only if this extra was non-null, so toString here yields the
            // stored string itself.
            val paramList = intent.getStringExtra(PARAM_LIST).toString()
            startActivity(
                DeeplinkHandler.DeeplinkLauncher.getDeeplinkIntent(
                    this,
                    DeeplinkModel().apply {
                        this.paramList = paramList
                        this.screen = mEndSessionViewModel.screen
                    }
                )?.putExtra(
                    "PARAM_BATCH_NAME",
                    mEndSessionViewModel.batchName
                )
            )
        } else {
            val deeplinkModel = DeeplinkModel().apply {
                this.screen = mEndSessionViewModel.screen
                if (this.screen == "OPEN_VIDU_SCHEDULED") {
                    this.paramTwo = mEndSessionViewModel.entityId.toString()
                } else {
                    this.paramOne = mEndSessionViewModel.entityId.toString()
                }
                this.paramSix = mEndSessionViewModel.liveType.toString()
            }
            startActivity(
                DeeplinkHandler.DeeplinkLauncher.getDeeplinkIntent(
                    this,
                    deeplinkModel
                )?.putExtra(
                    "PARAM_BATCH_NAME",
                    mEndSessionViewModel.batchName
                )
            )
        }

        finish()
    }


    /**
     * Fills the heading, subheading and course thumbnail, then checks the survey gate. Both
     * LiveData observers use the activity as owner, so they stop when it is destroyed.
     */
    private fun setUpDataObservers() {
        binding.tvHeading.text = mEndSessionViewModel.getHeadingText()
        binding.tvSubHeading.text = mEndSessionViewModel.getSubHeadingText

        Glide.with(this)
            .load(mEndSessionViewModel.getCourseThumbnailUrl)
            .placeholder(R.drawable.ic_default_placeholder_course)
            .into(binding.ivCourse)

        // The survey timer starts only when the organization's liveClassSurveyEnabled passes isOne
        // and the view model's shouldShowSurvey also agrees.
        if (mEndSessionViewModel.getOrganizationDetails()?.liveClassSurveyEnabled.isOne()) {
            if (mEndSessionViewModel.shouldShowSurvey()) {
                // The survey is requested shortly after the screen opens
                lifecycleScope.launch {
                    // Runs in lifecycleScope, so if the activity is destroyed within the 300 ms
                    // the call to onSurveyDelayElapsed never happens.
                    delay(300L)
                    mEndSessionViewModel.onSurveyDelayElapsed()
                }
            }
        }

        mEndSessionViewModel.surveyData().observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> {
                    showProgressDialog()
                }

                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    // A successful response without a survey list only dismisses the progress
                    // dialog and opens nothing.
                    it.data?.surveyDataList?.let { surveyDataList ->

                        SurveyDialogFragment.newInstance(it.data.surveyId, surveyDataList)
                            .apply {
                                show(supportFragmentManager, SurveyDialogFragment.TAG)
                                // The listener is attached to the dialog here; its submission
                                // reaches onSurveySubmitted below.
                                setListener(this@EndSessionActivity)
                            }
                    }
                }

                // A failed survey load only hides the progress dialog; no message is shown to the
                // user.
                ResourceStatus.ERROR -> {
                    dismissProgressDialog()

                }

                else -> {}
            }
        }

        mEndSessionViewModel.feedbackData().observe(this) {

            when (it.status) {
                ResourceStatus.LOADING -> {
                    showProgressDialog()
                }

                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    MessageDialog(
                        this@EndSessionActivity,
                        1,
                        getString(R.string.thank_you_for_your_feedback),
                        true,
                        R.raw.successful_check_animation
                    ).show()
                }

                ResourceStatus.ERROR -> {
                    dismissProgressDialog()

                    (it.error as? ApiErrorWrapper)?.exception?.getErrorMessage()?.let { message ->
                        showToast(message)
                    }
                }

                else -> {}
            }
        }
    }

    /**
     * Passes the survey id and answered questions straight to the view model's submitSurvey.
     */
    override fun onSurveySubmitted(
        surveyId: String,
        questionModelList: ArrayList<LiveClassSurveyQuestionModel>
    ) {
        mEndSessionViewModel.submitSurvey(surveyId, questionModelList)
    }

    /**
     * Chooses the status and message texts and the primary button label, then wires the click
     * handlers. For example, with a recording available and studentCount "3", the second branch
     * runs. With studentCount "" the first branch runs instead, because "" parses to 0. Without a
     * recording the text depends on isEducatorEndedSession.
     */
    private fun initViews() {
        binding.tvBatchName.text = mEndSessionViewModel.batchName
        Glide.with(this).load(mEndSessionViewModel.getBannerUrl).into(binding.ivImage)
        Logger.d("@@LiveSessionActivity","mEndSessionViewModel.studentCount: ${mEndSessionViewModel.studentCount}")
        Logger.d("@@LiveSessionActivity","mEndSessionViewModel.studentCount.toInt(): ${mEndSessionViewModel.studentCount?.toIntOrNull()}")
        when {
            // A null, empty or non-integer studentCount is treated as 0; readIntentExtras maps a
            // missing extra to "", so a launch without a student count counts as no students.
            mEndSessionViewModel.isRecordingAvailable && (mEndSessionViewModel.studentCount?.toIntOrNull() ?: 0) <= 0 -> {
                binding.tvMessage.text = getString(R.string.video_recording_will_not_be_available)
                binding.tvStatus.text = getString(R.string.you_ended_the_session)
            }

            mEndSessionViewModel.isRecordingAvailable && (mEndSessionViewModel.studentCount?.toIntOrNull() ?: 0) >= 1 -> {
                // A substring check, so any entityType containing "BATCH" skips the extra message
                // and leaves tvMessage as the layout had it.
                if (!mEndSessionViewModel.entityType.contains("BATCH")) {
                    binding.tvMessage.text = getString(R.string.more_then_one_studnet)
                    binding.tvMessage.show()
                }
                binding.tvStatus.text = getString(R.string.you_ended_the_session)

            }

            else -> {
                if (mEndSessionViewModel.isEducatorEndedSession) {
                    binding.tvMessage.text = getString(R.string.recordings_will_be_available_soon)
                    binding.tvStatus.text = getString(R.string.educator_has_ended_the_session)
                    binding.tvExit.hide()
                    binding.tvPrimaryAction.text = getString(R.string.exit)
                } else {
                    binding.tvMessage.hide()
                    binding.tvStatus.text = getString(R.string.you_left_the_session)
                    binding.tvExit.show()
                    binding.tvPrimaryAction.text = getString(R.string.rejoin_live_session)
                }
            }
        }
        // Runs after the when, so with a recording the label is always "go to overview". The
        // rejoin label can therefore only survive from the branch where the user left a session
        // that has no recording.
        if (mEndSessionViewModel.isRecordingAvailable) {
            binding.tvPrimaryAction.text = getString(R.string.go_to_overview)
        }

        binding.tvPrimaryAction.setOnClickListener {
            // The action is chosen by comparing the shown label with the rejoin string, so the
            // label set above decides the behaviour. Rejoin relaunches the session through
            // navigateAfterSession; every other label just closes the screen.
            if (binding.tvPrimaryAction.text == getString(R.string.rejoin_live_session)) {
                navigateAfterSession()
            } else {
                finish()
            }
        }
        // The buy-courses card shows only for a trial class that has no recording and whose course
        // was not purchased.
        if (isTrialClass == true) {
            if (!mEndSessionViewModel.isRecordingAvailable && !isCoursePurchased) {
                binding.cvBuyCourses.show()
            }
        }
        binding.tvExit.setOnClickListener { finish() }
        binding.ivClose.setOnClickListener { finish() }

        binding.cvCourseDetails.setOnClickListener {
            // A missing or null baseCourseId reads as -1, and the click then does nothing.
            // Otherwise the course details deeplink opens and this screen finishes.
            val courseId = intent.getIntExtra(PARAM_COURSE_ID, -1)
            if (courseId != -1) {
                DeeplinkModel().apply {
                    screen = "COURSE_DETAILS"
                    paramOne = courseId.toString()
                    paramFive = "1"
                }.also {
                    DeeplinkHandler.DeeplinkLauncher.launchDeeplink(this, it, null)
                    finish()
                }
            }
        }
    }


}
