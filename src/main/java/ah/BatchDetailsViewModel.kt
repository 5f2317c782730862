/*
 * Serves the assign-test wizard through four private LiveData, each exposed read-only and each set
 * to loading, then success or error on the ui scheduler. Batch settings and subjects are fetched
 * by batch code or by ids. A test is created by serializing the given TestBaseModel with Gson,
 * adding the section or practice fields on top, and posting it under the test's batchCode. User
 * and organisation details come straight from DataManager or the base model.
 */
package ah

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.batch.settings.BatchSettingsModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.tests.TestSections
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonObject
import data.DataManager
import errors.ApiError
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/**
 * The assign-test wizard's model: the batch's owners and subjects, and the test as it is created
 * on the server (offline, online or a practice paper).
 */
class BatchDetailsViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    /**
     * Holds the created test and its sharing data together.
     */
    private val testResult = MutableLiveData<Resource<Pair<TestBaseModel, AppSharingData>>>()
    private val batchSettingsResult = MutableLiveData<Resource<BatchSettingsModel.BatchSettings>>()
    private val subjectsResult = MutableLiveData<Resource<ArrayList<NameId>>>()
    private val cmsUrlResult = MutableLiveData<Resource<String>>()

    fun testResult(): LiveData<Resource<Pair<TestBaseModel, AppSharingData>>> = testResult
    fun batchSettingsResult(): LiveData<Resource<BatchSettingsModel.BatchSettings>> = batchSettingsResult
    fun subjectsResult(): LiveData<Resource<ArrayList<NameId>>> = subjectsResult
    fun cmsUrlResult(): LiveData<Resource<String>> = cmsUrlResult

    fun tutorId() = dataManager.getUserId()

    fun tutorName(): String? = dataManager.getUserName()

    /** The signed-in tutor. */
    fun tutorDetails() = UserBaseModel().apply {
        id = dataManager.getUserId()
        name = dataManager.getUserName()
        type = dataManager.getUserType()
    }

    fun organizationDetails(): OrganizationDetails? = getOrganizationDetails()

    /** Organisations on the test library build (type 6) pick tests from the library and define offline tests. */
    fun canDefineTest() = organizationDetails()?.buildType == 6

    fun isAnalyticsEnabled() = dataManager.isAnalyticsEnabled()

    /** The batch's owners and co-owner settings, which decide who may edit the batch. */
    fun loadBatchByCode(batchCode: String?) {
        batchSettingsResult.value = Resource.loading()
        compositeDisposable.add(
            dataManager.fetchBatchSettings(dataManager.getAccessToken(), batchCode)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ batchSettingsResult.value = Resource.success(it.data) },
                    { batchSettingsResult.value = Resource.error(ApiError(RetrofitException.from(it))) })
        )
    }

    /** The subjects the batch's tests may be set in. */
    fun loadBatchDetails(batchId: Int?, courseId: Int?) {
        subjectsResult.value = Resource.loading()
        compositeDisposable.add(
            dataManager.fetchTestSubjects(dataManager.getAccessToken(), batchId, courseId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ subjectsResult.value = Resource.success(it.data ?: ArrayList()) },
                    { subjectsResult.value = Resource.error(ApiError(RetrofitException.from(it))) })
        )
    }

    /** Creates the test with its sections and total marks (-1 when no section marks apply). */
    fun updateTestSections(test: TestBaseModel?, sections: ArrayList<TestSections>?, totalMarks: Int) {
        // A null test stops here with no loading posted.
        val body = testBody(test) ?: return
        // Null sections leave the key out; the total is always sent.
        sections?.let { body.add("sections", Gson().toJsonTree(it)) }
        // JsonObject.add and addProperty replace a key of the same name, so these values win over
        // any the test already serialized.
        body.addProperty("totalMarks", totalMarks)
        createTest(test, body)
    }

    /** Creates a practice test from its uploaded question paper files. */
    fun createPracticeTest(files: ArrayList<Attachment>, test: TestBaseModel?, totalMarks: Double,
                           negativeMarks: Double, passingMarks: Double, durationMinutes: Int) {
        val body = testBody(test) ?: return
        // Each attachment is serialized as it is into the questionPaper array.
        body.add("questionPaper", Gson().toJsonTree(files))
        body.addProperty("totalMarks", totalMarks)
        body.addProperty("negativeMarks", negativeMarks)
        body.addProperty("passingMarks", passingMarks)
        body.addProperty("durationMinutes", durationMinutes)
        createTest(test, body)
    }

    /**
     * The test's fields as a JSON object, or null for a null test.
     */
    private fun testBody(test: TestBaseModel?) = test?.let { Gson().toJsonTree(it).asJsonObject }

    private fun createTest(test: TestBaseModel?, body: JsonObject) {
        testResult.value = Resource.loading()
        compositeDisposable.add(
            dataManager.createTest(dataManager.getAccessToken(), test?.batchCode, body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    val created = response.data?.test ?: test!!
                    // Missing sharing data becomes an empty AppSharingData, so observers always
                    // get both halves of the pair.
                    testResult.value = Resource.success(Pair(created, response.data?.sharing ?: AppSharingData()))
                }, { testResult.value = Resource.error(ApiError(RetrofitException.from(it))) })
        )
    }
}
