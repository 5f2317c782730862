/*
 * Loads the student home's tabs and roadblocks through the data manager and posts them to LiveData
 * that the screen observes. Both calls run on the io scheduler and answer on the ui scheduler.
 * Both are added to the shared composite, so they end with it. Tabs go through Resource, with
 * loading, success and error states. Roadblocks post a plain value, and only on success.
 */
package viewmodel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.model.home.InAppRoadblockResponseModel
import co.valmera.app.data.model.tabs.BottomTabsResponse
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import com.google.firebase.messaging.FirebaseMessaging
import data.DataManager
import errors.ApiError
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/** The student home's model: the tabs the server gives and the in-app roadblocks. */
class StudentHomeViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    private val bottomTabs = MutableLiveData<Resource<BottomTabsResponse>>()
    private val inAppRoadblock = MutableLiveData<InAppRoadblockResponseModel>()

    fun getBottomTabsLiveData(): LiveData<Resource<BottomTabsResponse>> = bottomTabs
    fun getInAppRoadblockLiveData(): LiveData<InAppRoadblockResponseModel> = inAppRoadblock

    /** What a roadblock dialog needs: the data manager, where it records the roadblock as shown. */
    fun getDialogArgs() = dataManager

    /**
     * Loading is posted first, so observers can show progress before the request answers. A
     * failure is wrapped as an ApiError in an error Resource rather than going to handleError.
     */
    fun fetchBottomTabs() {
        bottomTabs.value = Resource.loading()
        compositeDisposable.add(
            dataManager.fetchBottomTabs(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ bottomTabs.value = Resource.success(it) },
                    { bottomTabs.value = Resource.error(ApiError(RetrofitException.from(it))) })
        )
    }

    /**
     * Posts no loading state and no error value. A failure goes to the base handleError, and the
     * roadblock LiveData keeps its last value.
     */
    fun fetchInAppData() {
        compositeDisposable.add(
            dataManager.fetchInAppRoadblocks(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ inAppRoadblock.value = it }, { handleError(RetrofitException.from(it), null, null) })
        )
    }
}
