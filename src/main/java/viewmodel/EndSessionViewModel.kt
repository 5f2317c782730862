/*
 * Holds what the end screen was opened with, as plain fields the screen fills before use, and
 * derives from them what is offered: a recording, a way back in, or the survey.
 * onSurveyDelayElapsed loads the survey for liveSessionId, and submitSurvey sends the answers.
 * Each publishes loading, then success or error, through its own LiveData. Both requests are held
 * in compositeDisposable, so they are cancelled when the model is cleared.
 */
package viewmodel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.liveClasses.LiveClassSurveyModel
import co.valmera.app.data.model.liveClasses.LiveClassSurveyQuestionModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonObject
import data.DataManager
import errors.ApiErrorWrapper
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/**
 * The end-of-session screen's model: what the live class was and how it ended, the way back into
 * it, and the organisation's survey with its answers.
 */
class EndSessionViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    var sessionTitle = ""
    var isNewServicesEnabled = false
    var studentCount: String? = null
    var isTutor = false
    var isTutorEnd = false
    /**
     * Both survey calls are keyed on this id. It stays 0 until the screen sets it.
     */
    var liveSessionId = 0
    var whoCalledMe = ""
    /**
     * -1 until the screen sets it. liveType passes it on unchanged.
     */
    var isAgora = -1
    var screenType = ""
    var entityType = ""
    var appLogoUrl = ""
    var trialCourseUrl = ""
    var trialCourseDesc = ""
    var trialCourseName = ""
    var hasParamList = false

    private val surveyResult = MutableLiveData<Resource<LiveClassSurveyModel>>()
    private val feedbackResult = MutableLiveData<Resource<BaseResponseModel>>()

    /** The tutor who ended the class gets its recording; a student who left may come back in. */
    val isRecordingAvailable get() = isTutor && isTutorEnd
    /**
     * isTutor and isTutorEnd give three cases. A tutor with isTutorEnd gets the recording, a
     * student with isTutorEnd gets the educator-ended view, and with isTutorEnd false neither is
     * true.
     */
    val isEducatorEndedSession get() = !isTutor && isTutorEnd

    /** The screen the way back names, with the session as its entity. */
    val screen get() = screenType
    val entityId get() = liveSessionId
    val liveType get() = isAgora
    val batchName get() = sessionTitle

    /**
     * The trial course fields serve as the screen's heading, subheading, thumbnail and banner.
     * Each is empty until the screen sets it.
     */
    fun getHeadingText() = trialCourseName
    val getSubHeadingText get() = trialCourseDesc
    val getCourseThumbnailUrl get() = trialCourseUrl
    val getBannerUrl get() = appLogoUrl

    /** Students are asked about the class; the tutor who ran it is not. */
    fun shouldShowSurvey() = !isTutor

    /**
     * Handed out as read-only LiveData, so only this model writes the results.
     */
    fun surveyData(): LiveData<Resource<LiveClassSurveyModel>> = surveyResult
    fun feedbackData(): LiveData<Resource<BaseResponseModel>> = feedbackResult

    fun onSurveyDelayElapsed() {
        // Loading is set on the main thread before the request, so the screen can show progress at
        // once. A second call while one is running starts a second request.
        surveyResult.value = Resource.loading()
        // A failure becomes an ApiErrorWrapper around the converted RetrofitException, so the
        // screen reads a single error type.
        compositeDisposable.add(
            dataManager.fetchLiveClassSurvey(dataManager.getAccessToken(), liveSessionId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ surveyResult.value = Resource.success(it) },
                    { surveyResult.value = Resource.error(ApiErrorWrapper(RetrofitException.from(it))) })
        )
    }

    fun submitSurvey(surveyId: String, questions: ArrayList<LiveClassSurveyQuestionModel>) {
        feedbackResult.value = Resource.loading()
        val body = JsonObject().apply {
            addProperty("surveyId", surveyId)
            // Gson writes the question models with all their fields under "questions"; surveyId
            // ties them to the survey that was loaded.
            add("questions", Gson().toJsonTree(questions))
        }
        // The session id goes both in the path of the call and, through surveyId, to the survey
        // the answers belong to.
        compositeDisposable.add(
            dataManager.submitLiveClassSurvey(dataManager.getAccessToken(), liveSessionId, body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ feedbackResult.value = Resource.success(it) },
                    { feedbackResult.value = Resource.error(ApiErrorWrapper(RetrofitException.from(it))) })
        )
    }
}
