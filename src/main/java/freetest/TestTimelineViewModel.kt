/*
 * Holds the import / edit screen's picks (start and end time, attempts, parent folder, edit flag)
 * and turns them into one request body. importTest and editTest both build that body through
 * timeline. send then sets loading on the matching LiveData, runs the request on io, and delivers
 * success or an ApiError on ui. The setters must run before importTest or editTest, because the
 * body reads the fields as they are at that moment.
 */
package freetest

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.R
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.freeresources.TestFolderListItem
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonObject
import data.DataManager
import errors.ApiError
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/**
 * The import test screen's model: the test's start and end time and attempt limit, sent when a
 * test is imported into a free test folder or an imported test is edited.
 */
class TestTimelineViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    /**
     * Stays null until the screen sets a time, and is then sent as null.
     */
    private var startTime: Long? = null
    private var endTime: Long? = null
    /**
     * Raw text from the attempts field, which may be the unlimited label.
     */
    private var attempts: String? = null
    private var parentFolderId: String? = null
    private var editMode = false

    private val importTestResult = MutableLiveData<Resource<BaseResponseModel>>()
    private val editTestResult = MutableLiveData<Resource<BaseResponseModel>>()

    fun getImportTestResult(): LiveData<Resource<BaseResponseModel>> = importTestResult
    fun getEditTestResult(): LiveData<Resource<BaseResponseModel>> = editTestResult

    fun getStartTime() = startTime
    fun setStartTime(time: Long) {
        startTime = time
    }

    fun getEndTime() = endTime
    fun setEndTime(time: Long) {
        endTime = time
    }

    fun getAttempts() = attempts
    fun setAttempts(attemptsText: String) {
        attempts = attemptsText
    }

    fun setParentFolderId(id: String?) {
        parentFolderId = id
    }

    fun isEditMode() = editMode
    fun setEditMode(edit: Boolean) {
        editMode = edit
    }

    /**
     * Import adds the test's id to the body; editTest instead passes the id as its own argument.
     */
    fun importTest(item: TestFolderListItem) =
        send(importTestResult, dataManager.importFreeTest(dataManager.getAccessToken(), timeline(item).apply { addProperty("testId", item.id) }))

    fun editTest(item: TestFolderListItem) =
        send(editTestResult, dataManager.editFreeTest(dataManager.getAccessToken(), item.id, timeline(item)))

    /** The test's name, folder, times and attempts; unlimited attempts are sent as -1. */
    private fun timeline(item: TestFolderListItem) = JsonObject().apply {
        addProperty("name", item.name)
        addProperty("folderId", parentFolderId)
        addProperty("epochStartTime", startTime)
        addProperty("epochEndTime", endTime)
        // Typed text wins; otherwise the item's stored count is used, so 3 becomes "3".
        val count = attempts ?: item.noOfAttempts?.toString()
        // The localized unlimited label maps to -1. Other text is parsed, so "3" sends 3 and
        // non-numeric text sends null.
        addProperty("noOfAttempts", if (count == application.getString(R.string.unlimited)) -1 else count?.toIntOrNull())
    }

    private fun send(result: MutableLiveData<Resource<BaseResponseModel>>, request: Observable<BaseResponseModel>) {
        // Loading is posted before subscribing so the screen can show progress at once, and each
        // outcome replaces it.
        result.value = Resource.loading()
        compositeDisposable.add(
            request.subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ result.value = Resource.success(it) },
                    { result.value = Resource.error(ApiError(RetrofitException.from(it))) })
        )
    }
}
