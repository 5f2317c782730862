/*
 * Drives the batch details screen through three LiveData streams of Resource values, each moving
 * from loading to success or error. fetchBatch loads the batch by its code, keeps the first match
 * for the permission checks, and only then asks for the tab order. openVideo is a separate request
 * for one resource's status. The permission helpers compare the stored batch's owner and co-owner
 * settings with the signed-in user and make no requests.
 */
package bf

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.batch.list.ResourceStatusModel
import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings
import co.valmera.app.data.model.days.Day
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import com.google.firebase.messaging.FirebaseMessaging
import data.DataManager
import errors.ApiError
import io.reactivex.disposables.CompositeDisposable
import permissions.PermissionRequest2
import schedulers.SchedulerProvider
import utils.AppConstants
import javax.inject.Inject

/**
 * The batch details screen's model: the batch by its code, then the order of its tabs, and the
 * status of a batch video before it plays.
 */
class BatchDetailsViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    private val batchLiveData = MutableLiveData<Resource<BatchList>>()
    private val tabsOrderLiveData = MutableLiveData<Resource<BatchTabsOrderSettings>>()
    private val resourceStatusLiveData = MutableLiveData<Resource<ResourceStatusModel>>()
    /**
     * The batch from the latest fetchBatch success. It is null before then, or when the response
     * had none, and a null batch makes the owner and co-owner checks false.
     */
    private var batch: BatchList? = null
    private var batchCode: String? = null

    fun getDataManager() = dataManager

    fun getBatchLiveData(): LiveData<Resource<BatchList>> = batchLiveData

    fun getTabsOrderLiveData(): LiveData<Resource<BatchTabsOrderSettings>> = tabsOrderLiveData

    fun getResourceStatusLiveData(): LiveData<Resource<ResourceStatusModel>> = resourceStatusLiveData

    /** Loads the batch, then its tabs order; the tabs are asked for only once the batch is known. */
    fun fetchBatch(code: String?, id: String) {
        batchCode = code
        // LiveData.setValue must run on the main thread, so fetchBatch must be called there.
        batchLiveData.value = Resource.loading()
        compositeDisposable.add(
            dataManager.fetchBatch(dataManager.getAccessToken(), code, id)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    batch = response.data?.firstOrNull()
                    batchLiveData.value = Resource.success(batch)
                    // Requested only after the batch request succeeds, even with no batch, and
                    // uses the code passed in; a batch error leaves the tabs stream with no value.
                    fetchTabsOrder(code)
                }, { batchLiveData.value = Resource.error(ApiError(RetrofitException.from(it))) })
        )
    }

    private fun fetchTabsOrder(code: String?) {
        tabsOrderLiveData.value = Resource.loading()
        compositeDisposable.add(
            dataManager.fetchBatchTabsOrder(dataManager.getAccessToken(), code)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ tabsOrderLiveData.value = Resource.success(it) },
                    { tabsOrderLiveData.value = Resource.error(ApiError(RetrofitException.from(it))) })
        )
    }

    /** Asks the server whether the video may play now; the answer carries its key. */
    fun openVideo(key: String, code: String?) {
        // One stream serves every video, so a new openVideo replaces the previous status and
        // observers see only the latest.
        resourceStatusLiveData.value = Resource.loading()
        compositeDisposable.add(
            dataManager.fetchResourceStatus(dataManager.getAccessToken(), code, key)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ resourceStatusLiveData.value = Resource.success(it) },
                    { resourceStatusLiveData.value = Resource.error(ApiError(RetrofitException.from(it))) })
        )
    }

    fun updateBatchCode(code: String?) {
        // Changes only the stored code; it fetches nothing and leaves the loaded batch as it was.
        batchCode = code
    }

    /** The days' names, comma separated, as the overview shows them. */
    fun getDays(days: ArrayList<Day>): String = days.joinToString(", ") { it.name }

    /**
     * A null owner id never counts as the owner.
     */
    fun isOwner(ownerId: Int?) = ownerId != null && ownerId == dataManager.getUserId()

    /** The owner may edit the batch, and so may a co-owner the batch's settings allow. */
    fun getHasEditAccess(): Boolean = isOwner(batch?.ownerId) ||
            batch?.batchCoownerSettings?.batchEditPermission == AppConstants.FlagValue.YES.value

    /** Resources are a tutor's: they show for tutors only. */
    fun getHasResourcesAccess(): Boolean = dataManager.getUserType() == AppConstants.UserType2.TUTOR.value

    fun isCalendarEnabled(): Boolean = dataManager.isCalendarEnabled()

    /**
     * Same rule as edit access, but for student management: e.g. a co-owner with edit YES and
     * student management NO may edit the batch but not manage students.
     */
    fun isStudentManager(): Boolean = isOwner(batch?.ownerId) ||
            batch?.batchCoownerSettings?.studentManagementPermission == AppConstants.FlagValue.YES.value

    /**
     * Passes the names straight to getFileTypes and returns its requests.
     */
    fun requestPermissions(vararg permissions: String): Array<PermissionRequest2> = getFileTypes(*permissions)

    // ---- broadcasts, categories, feedback and notifications ----
    companion object {
        /** Set while a screen waits to hear that the interest categories were chosen. */
        @JvmStatic
        var categoryCallbackEnabled: Boolean? = null

        // Returns the flag as stored, null until something sets it.
        @JvmStatic
        fun isCategoryCallbackEnabled() = categoryCallbackEnabled
    }
}
