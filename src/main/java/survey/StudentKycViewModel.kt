/*
 * Three independent request flows, each publishing loading, then success or error, on its own
 * LiveData: loading the survey, fetching the options a chosen option unlocks, and submitting the
 * answers. All requests run on the io scheduler, report on ui and are held in the shared composite
 * disposable. Errors are wrapped from the Retrofit exception into an ApiErrorWrapper.
 */
package survey

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.kycSurvey.SurveyResponseData
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import data.DataManager
import errors.ApiErrorWrapper
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/**
 * The onboarding survey: its questions, the options a chosen option leads to, and the answers
 * sent back.
 */
class StudentKycViewModel(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    private val surveyLiveData = MutableLiveData<Resource<SurveyResponseData>>()
    private val submitLiveData = MutableLiveData<Resource<BaseResponseModel>>()
    private val optionsLiveData = MutableLiveData<Resource<Pair<Int, ArrayList<SurveyResponseData.Option>>>>()

    fun getSurveyLiveData(): LiveData<Resource<SurveyResponseData>> = surveyLiveData

    fun getSubmitLiveData(): LiveData<Resource<BaseResponseModel>> = submitLiveData

    /** The position of the question whose options changed, with its new options. */
    fun getOptionsLiveData(): LiveData<Resource<Pair<Int, ArrayList<SurveyResponseData.Option>>>> = optionsLiveData

    fun fetchSurvey(surveyId: String?) {
        // Loading is posted before subscribing so observers can show progress; success carries
        // it.data, which may be null.
        surveyLiveData.value = Resource.loading()
        compositeDisposable.add(
            dataManager.fetchSurvey(dataManager.getAccessToken(), surveyId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ surveyLiveData.value = Resource.success(it.data) },
                    { surveyLiveData.value = Resource.error(ApiErrorWrapper(RetrofitException.from(it))) })
        )
    }

    /** The options of the question after position, once the option chosen at position is known. */
    fun updateOption(surveyId: String, answer: String?, optionId: String, position: Int) {
        // Every option request shares this LiveData, so observers see each request's loading and
        // its result in turn.
        optionsLiveData.value = Resource.loading()
        compositeDisposable.add(
            dataManager.fetchSurveyOptions(dataManager.getAccessToken(), surveyId, optionId, answer)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ optionsLiveData.value = Resource.success(Pair(position + 1, it.data?.options ?: ArrayList())) },
                    { optionsLiveData.value = Resource.error(ApiErrorWrapper(RetrofitException.from(it))) })
        )
    }

    /** answers [{questionId, optionIds, text}], one per question answered. */
    fun submitSurvey(selected: HashMap<String, HashSet<String>>, text: HashMap<String, String>, surveyId: String?) {
        // Question ids are the union of both maps' keys, so each answered question appears once:
        // selected {q1: {o2}} with text {q2: "hi"} gives {answers: [{questionId: q1, optionIds:
        // [o2]}, {questionId: q2, optionIds: [], text: hi}]}.
        val answers = JsonArray()
        (selected.keys + text.keys).forEach { questionId ->
            answers.add(JsonObject().apply {
                addProperty("questionId", questionId)
                // Always present; it is empty for a text-only question or one whose set was
                // emptied.
                add("optionIds", JsonArray().apply { selected[questionId]?.forEach { add(it) } })
                // text is added only when the map has an entry for that question.
                text[questionId]?.let { addProperty("text", it) }
            })
        }
        // Loading is posted after the body is built, just before the request starts.
        submitLiveData.value = Resource.loading()
        compositeDisposable.add(
            dataManager.submitSurvey(dataManager.getAccessToken(), surveyId, JsonObject().apply { add("answers", answers) })
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ submitLiveData.value = Resource.success(it) },
                    { submitLiveData.value = Resource.error(ApiErrorWrapper(RetrofitException.from(it))) })
        )
    }
}
