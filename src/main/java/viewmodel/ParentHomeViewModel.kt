/*
 * Loads the parent home's server state through DataManager and publishes each result as LiveData
 * for the screen. Each fetch subscribes on the io scheduler, delivers on the ui scheduler and adds
 * its subscription to the shared compositeDisposable. Tabs and batch lookups post loading first,
 * then success or an ApiError built from RetrofitException. Home-data failures go to the base
 * handleError instead. Pending flags are written both to the application object and to their own
 * LiveData.
 */
package viewmodel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.tabs.BottomTabsResponse
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import com.google.firebase.messaging.FirebaseMessaging
import data.DataManager
import errors.ApiError
import io.reactivex.disposables.CompositeDisposable
import jc.ViewUtils
import schedulers.SchedulerProvider
import javax.inject.Inject

/**
 * The parent home's model: the tabs the server gives for the selected child (the first child until
 * one is chosen), whether a batch named by a notification can be opened, and the pending category
 * and feedback flags.
 */
class ParentHomeViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    /**
     * Mutable holders stay private and the getters below expose them read-only, so only this model
     * posts values.
     */
    private val bottomTabs = MutableLiveData<Resource<BottomTabsResponse>>()
    private val tabIndex = MutableLiveData<Resource<String>>()
    private val openCategory = MutableLiveData<Boolean>()
    private val feedback = MutableLiveData<Resource<Boolean>>()

    fun getBottomTabsLiveData(): LiveData<Resource<BottomTabsResponse>> = bottomTabs
    fun getTabIndexLiveData(): LiveData<Resource<String>> = tabIndex
    fun getOpenCategoryLiveData(): LiveData<Boolean> = openCategory
    fun getFeedbackLiveData(): LiveData<Resource<Boolean>> = feedback

    /**
     * The token and selected student id are read on each call, so calling again after a different
     * child is chosen reloads tabs for that child.
     */
    fun fetchBottomTabs() {
        isNetworkAvailable()
        // Assigning value directly needs the main thread, so this and the callbacks, delivered on
        // the ui scheduler, must run there.
        bottomTabs.value = Resource.loading()
        compositeDisposable.add(
            dataManager.fetchChildBottomTabs(dataManager.getAccessToken(), dataManager.getSelectedStudentId())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ bottomTabs.value = Resource.success(it) },
                    { bottomTabs.value = Resource.error(ApiError(RetrofitException.from(it))) })
        )
    }

    /** The home's pending flags go to the application, as the tutor home's do. */
    fun fetchHomeData() {
        compositeDisposable.add(
            dataManager.fetchHomeData(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    val data = response.data ?: return@subscribe
                    // A null data field has already ended the callback with nothing posted; the
                    // cast assumes the application is a ValmeraApplication.
                    val app = application as ValmeraApplication
                    // Flags are only ever raised here: a false or absent value leaves an earlier
                    // true in the application and the LiveData untouched.
                    if (ViewUtils.isTrue(data.isCategoryPending)) {
                        app.isCategorySelectionPending = true
                        openCategory.value = true
                    }
                    if (ViewUtils.isTrue(data.isFeedbackPending)) {
                        app.isFeedbackPending = true
                        feedback.value = Resource.success(true)
                    }
                }, { handleError(RetrofitException.from(it), null, null) })
        )
    }

    /** "0" when the child is in the batch (its details open), "1" (the home tab) when it is not. */
    fun fetchBatchByCode(batchCode: String?) {
        // On failure no index string is posted, only the error resource, so observers must pick a
        // tab themselves in that case.
        tabIndex.value = Resource.loading()
        compositeDisposable.add(
            dataManager.fetchBatch(dataManager.getAccessToken(), batchCode, "")
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ tabIndex.value = Resource.success(if (it.data.isNullOrEmpty()) "1" else "0") },
                    { tabIndex.value = Resource.error(ApiError(RetrofitException.from(it))) })
        )
    }
}
