/*
 * Keeps the folder form's state in plain fields set by the screen, builds a JSON body from them
 * and sends one of several create or update requests. Each request goes through send, which posts
 * loading and then success or an ApiError to its own LiveData. The screen therefore observes only
 * the result of the action it triggered. Tags arrive through loadTags into tagsList, and the
 * screen hands back the picked ones through setSelectedTags. The setters must run before a send
 * call, because the body is read at call time.
 */
package ua

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import data.DataManager
import errors.ApiError
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import utils.StringUtils
import javax.inject.Inject

/**
 * The new / edit folder screen's model: the folder's name and tags, and the request its type asks
 * for (1 batch folder, 2 folder, 3 update, 4 save a test folder, 5 update with tags, 6 save a test
 * folder's tags, 8 save an admin test folder).
 */
class NewFolderViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    /**
     * -1 means no type has been set; the class only stores the type for the screen to read.
     */
    private var type = -1
    private var folderName: String? = null
    /**
     * -1 stands for unset in folderId, parentFolderId and batchResourceId. folderBody leaves out
     * parentFolderId when it is -1, but folderId and batchResourceId are sent as they stand.
     */
    private var folderId = -1
    private var initialTags = ArrayList<NameId>()
    private var selectedTags = ArrayList<NameId>()
    /**
     * Test folder ids are strings, unlike the other folder ids, and go only to the test-folder
     * requests.
     */
    private var testFolderId: String? = null
    private var testParentFolderId: String? = null
    private var parentFolderId = -1
    private var batchResource: String? = null
    private var filterVisible = true
    private var batchResourceId = -1

    /**
     * There is one LiveData per action, so results of different actions do not overwrite each
     * other. The three test-folder saves share saveResult.
     */
    private val batchCreateResult = MutableLiveData<Resource<BaseResponseModel>>()
    private val folderCreateResult = MutableLiveData<Resource<BaseResponseModel>>()
    private val folderUpdateResult = MutableLiveData<Resource<BaseResponseModel>>()
    private val tagsResult = MutableLiveData<Resource<BaseResponseModel>>()
    private val tagsList = MutableLiveData<Resource<ArrayList<NameId>>>()
    private val saveResult = MutableLiveData<Resource<BaseResponseModel>>()

    fun getBatchCreateResult(): LiveData<Resource<BaseResponseModel>> = batchCreateResult
    fun getFolderCreateResult(): LiveData<Resource<BaseResponseModel>> = folderCreateResult
    fun getFolderUpdateResult(): LiveData<Resource<BaseResponseModel>> = folderUpdateResult
    fun getTagsResult(): LiveData<Resource<BaseResponseModel>> = tagsResult
    fun getTagsList(): LiveData<Resource<ArrayList<NameId>>> = tagsList
    fun getSaveResult(): LiveData<Resource<BaseResponseModel>> = saveResult

    fun getType() = type
    fun setType(type: Int) {
        this.type = type
    }

    fun getFolderName() = folderName
    fun setFolderName(name: String?) {
        folderName = name
    }

    fun setFolderId(id: Int) {
        folderId = id
    }

    fun getInitialTags() = initialTags
    fun setTags(tags: ArrayList<NameId>) {
        initialTags = tags
    }

    fun getSelectedTags() = selectedTags
    fun setSelectedTags(tags: ArrayList<NameId>) {
        selectedTags = tags
    }

    /** The picked tags' names, as the form shows them. */
    fun getTagsText() = StringUtils.joinNames(selectedTags.filter { it.isSelected })

    fun setTestFolderId(id: String?) {
        testFolderId = id
    }

    fun setTestParentFolderId(id: String?) {
        testParentFolderId = id
    }

    fun setParentFolderId(id: Int) {
        parentFolderId = id
    }

    fun setBatchResource(resource: String?) {
        batchResource = resource
    }

    fun isFilterVisible() = filterVisible
    fun setFilterVisible(visible: Boolean) {
        filterVisible = visible
    }

    fun setBatchResourceId(id: Int) {
        batchResourceId = id
    }

    /**
     * A null data list in the answer becomes an empty list, so observers never get a null success.
     */
    fun loadTags() {
        tagsList.value = Resource.loading()
        compositeDisposable.add(
            dataManager.fetchFreeResourceTags(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ tagsList.value = Resource.success(it.data ?: arrayListOf()) },
                    { tagsList.value = Resource.error(ApiError(RetrofitException.from(it))) })
        )
    }

    /**
     * Same request as createFolder, with the batch resource and its id added; a null batchResource
     * goes out as a JSON null.
     */
    fun createBatchFolder() = send(batchCreateResult, dataManager.createFreeFolder(dataManager.getAccessToken(), folderBody(true).apply {
        addProperty("batchResource", batchResource)
        addProperty("batchResourceId", batchResourceId)
    }))

    fun createFolder() = send(folderCreateResult, dataManager.createFreeFolder(dataManager.getAccessToken(), folderBody(true)))

    fun updateFolder() = send(folderUpdateResult, dataManager.updateFreeFolder(dataManager.getAccessToken(), folderId, folderBody(true)))

    /**
     * Posts to saveResult, as saveTagsFolder and saveAdminFolder do, so the screen cannot tell
     * these three apart by their result.
     */
    fun saveFolderWithTags(withTags: Boolean) =
        send(saveResult, dataManager.createTestFolder(dataManager.getAccessToken(), testFolderBody(withTags)))

    fun updateFolderWithTags(withTags: Boolean) =
        send(tagsResult, dataManager.updateFreeFolder(dataManager.getAccessToken(), folderId, folderBody(withTags)))

    fun saveTagsFolder(withTags: Boolean) =
        send(saveResult, dataManager.updateTestFolder(dataManager.getAccessToken(), testFolderId, testFolderBody(withTags)))

    /**
     * Identical to saveFolderWithTags except for an isAdmin property of 1 in the body.
     */
    fun saveAdminFolder(withTags: Boolean) =
        send(saveResult, dataManager.createTestFolder(dataManager.getAccessToken(), testFolderBody(withTags).apply { addProperty("isAdmin", 1) }))

    /** The name, the picked tags' ids (or the folder's own when none were picked) and the parent folder. */
    private fun folderBody(withTags: Boolean) = JsonObject().apply {
        addProperty("name", folderName)
        if (withTags) add("tags", tagIds())
        // With -1 the field is left out entirely; any other value, such as 12, is sent.
        if (parentFolderId != -1) addProperty("parentFolderId", parentFolderId)
    }

    private fun testFolderBody(withTags: Boolean) = JsonObject().apply {
        addProperty("name", folderName)
        if (withTags) add("tags", tagIds())
        // Unlike folderBody, this body always adds the parent; a null testParentFolderId goes out
        // as a JSON null.
        addProperty("parentFolderId", testParentFolderId)
    }

    private fun tagIds() = JsonArray().apply {
        // Example: with selectedTags empty and initialTags [A, B], both ids are sent. With
        // selectedTags [A picked, B not], only A's id is sent. With selectedTags holding nothing
        // picked, the array is empty rather than initialTags.
        val picked = if (selectedTags.isEmpty()) initialTags else selectedTags.filter { it.isSelected }
        picked.forEach { add(it.id) }
    }

    /**
     * Posts loading at once on the calling thread, then the outcome on the ui scheduler. The
     * subscription is held in the shared compositeDisposable.
     */
    private fun send(result: MutableLiveData<Resource<BaseResponseModel>>, request: Observable<BaseResponseModel>) {
        result.value = Resource.loading()
        compositeDisposable.add(
            request.subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ result.value = Resource.success(it) },
                    { result.value = Resource.error(ApiError(RetrofitException.from(it))) })
        )
    }
}
