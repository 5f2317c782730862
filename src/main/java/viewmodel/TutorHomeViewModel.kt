/*
 * Fetches the tutor home's data through the data manager and turns each answer into LiveData that
 * the home observes. It also offers a few synchronous checks read from the data manager and the
 * application. Every request runs on the io scheduler, answers on the ui scheduler, and is added
 * to the shared composite disposable. Most streams carry Resource states, while toolbar items and
 * app sharing are wrapped in Event. Tab answers are also stored in AppState. isGrowEnabled reads
 * back whichever tab value was posted last, so it depends on fetchBottomTabs having succeeded
 * first.
 */
package viewmodel

import android.app.Application
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import appstate.AppState
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.base.ToolbarItem
import co.valmera.app.data.model.base.TutorBaseModel
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.home.HomeDataResponse
import co.valmera.app.data.model.home.InAppRoadblockResponseModel
import co.valmera.app.data.model.tabs.BottomTabsResponse
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Event
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import com.google.firebase.messaging.FirebaseMessaging
import data.DataManager
import errors.ApiError
import io.reactivex.disposables.CompositeDisposable
import jc.ViewUtils
import schedulers.SchedulerProvider
import utils.AppConstants
import javax.inject.Inject

/**
 * The tutor home's model: the tabs the server gives, what the home shows around them (toolbar
 * icons, share invitation, terms, pending categories and feedback), in-app roadblocks, and whether
 * a batch named by a notification can be opened.
 */
class TutorHomeViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    private val bottomTabs = MutableLiveData<Resource<BottomTabsResponse>>()
    private val toolbarItems = MutableLiveData<Event<ArrayList<ToolbarItem>?>>()
    /**
     * Posted only as true, when the server reports categories pending, and never reset to false
     * here.
     */
    private val openCategory = MutableLiveData<Boolean>()
    private val appSharing = MutableLiveData<Event<AppSharingData?>>()
    private val tabPosition = MutableLiveData<Resource<Int>>()
    private val customerFeedback = MutableLiveData<Resource<Boolean>>()
    private val inAppRoadblock = MutableLiveData<Resource<InAppRoadblockResponseModel>>()
    private val termsAndConditions = MutableLiveData<Resource<HomeDataResponse.TermsModel>>()

    fun getDataManager() = dataManager

    fun getBottomTabsLiveData(): LiveData<Resource<BottomTabsResponse>> = bottomTabs
    fun getToolbarItemsLiveData(): LiveData<Event<ArrayList<ToolbarItem>?>> = toolbarItems
    fun getOpenCategoryLiveData(): LiveData<Boolean> = openCategory
    fun getAppSharingLiveData(): LiveData<Event<AppSharingData?>> = appSharing
    fun getTabPositionLiveData(): LiveData<Resource<Int>> = tabPosition
    fun getCustomerFeedbackLiveData(): LiveData<Resource<Boolean>> = customerFeedback
    fun getInAppRoadblockLiveData(): LiveData<Resource<InAppRoadblockResponseModel>> = inAppRoadblock
    fun getTermsAndConditionsLiveData(): LiveData<Resource<HomeDataResponse.TermsModel>> = termsAndConditions

    /** The home's extras; the pending categories and feedback flags go to the application. */
    fun fetchHomeData() {
        compositeDisposable.add(
            dataManager.fetchHomeData(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    val data = response.data ?: return@subscribe
                    // A response without data has already returned, so reaching here means data
                    // exists. The pending flags written on the application object below are only
                    // ever set to true here, never cleared.
                    val app = application as ValmeraApplication
                    // Toolbar items are posted on every answer, even when the list is null.
                    // Sharing and terms are posted only when present; otherwise they keep their
                    // last value.
                    toolbarItems.value = Event(data.toolbarItems)
                    data.appSharing?.let { appSharing.value = Event(it) }
                    data.termsAndConditions?.let { termsAndConditions.value = Resource.success(it) }
                    // Each pending flag both sets the application field and notifies the screen,
                    // so the pending state can also be read outside this model.
                    if (ViewUtils.isTrue(data.isCategoryPending)) {
                        app.isCategorySelectionPending = true
                        openCategory.value = true
                    }
                    if (ViewUtils.isTrue(data.isFeedbackPending)) {
                        app.isFeedbackPending = true
                        customerFeedback.value = Resource.success(true)
                    }
                }, { handleError(RetrofitException.from(it), null, null) })
        )
    }

    /** The tabs from the server; the answer is kept in AppState so a new home shows it at once. */
    fun fetchBottomTabs() {
        // Loading replaces any earlier tab response. isGrowEnabled reads this same value, so it
        // follows whatever is posted here.
        bottomTabs.value = Resource.loading()
        compositeDisposable.add(
            dataManager.fetchBottomTabs(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    AppState.setBottomTabsResponse(response)
                    // AppState is written before success is posted, so an observer that reacts to
                    // the post already finds the response there. A missing data object stores
                    // isReviewer as -1.
                    dataManager.setIsReviewer(response.data?.isReviewer ?: -1)
                    bottomTabs.value = Resource.success(response)
                }, { bottomTabs.value = Resource.error(ApiError(RetrofitException.from(it))) })
        )
    }

    fun fetchInAppData() {
        compositeDisposable.add(
            dataManager.fetchInAppRoadblocks(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ inAppRoadblock.value = Resource.success(it) },
                    { inAppRoadblock.value = Resource.error(ApiError(RetrofitException.from(it))) })
        )
    }

    /** Position 0 when the batch is the tutor's to open, 1 (the home tab) when it is not found. */
    fun fetchBatchDetails(batchCode: String) {
        // Example: if the fetch for a batch code answers with a null or empty list, success(1) is
        // posted; one or more batches posts success(0).
        tabPosition.value = Resource.loading()
        compositeDisposable.add(
            dataManager.fetchBatch(dataManager.getAccessToken(), batchCode, "")
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ tabPosition.value = Resource.success(if (it.data.isNullOrEmpty()) 1 else 0) },
                    { tabPosition.value = Resource.error(ApiError(RetrofitException.from(it))) })
        )
    }

    /**
     * Success is ignored and nothing is posted. Only failures reach handleError, so the screen
     * gets no confirmation of acceptance.
     */
    fun acceptTermsAndConditions() {
        compositeDisposable.add(
            dataManager.acceptTermsAndConditions(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ }, { handleError(RetrofitException.from(it), null, null) })
        )
    }

    /**
     * True only when every permission given is granted. With no permissions passed, all returns
     * true.
     */
    fun checkPermissions(vararg permissions: String) = permissions.all {
        ContextCompat.checkSelfPermission(application, it) == PackageManager.PERMISSION_GRANTED
    }

    fun isRestrictedUser() = ValmeraApplication.restrictedMode

    fun isOrganisationAccount() = ViewUtils.isTrue(dataManager.getIsSubAdmin())

    /** Grow is on when the server gives the tutor a grow tab. */
    fun isGrowEnabled() = bottomTabs.value?.data?.data?.tabs?.any { it.screen == "SCREEN_GROW" } == true

    fun getSavedOrganizationDetails() = getOrganizationDetails()

    fun isTutor() = dataManager.getUserType() == AppConstants.UserType2.TUTOR.value

    /**
     * Builds a new model on every call from the stored id, name and type. Changes to it are not
     * written back.
     */
    fun getCurrentUser() = UserBaseModel().apply {
        id = dataManager.getUserId()
        name = dataManager.getUserName()
        type = dataManager.getUserType()
    }

    /**
     * Only tutorId is filled; the other fields keep the model's defaults.
     */
    fun getTutorDetails() = TutorBaseModel().apply { tutorId = dataManager.getTutorId() }
}
