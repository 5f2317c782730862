/*
 * Shared Android ViewModel for account, organisation, fee, Zoom and push-topic work. It runs each
 * request through DataManager with RxJava, writes the results back into DataManager, and reports
 * them either as ViewEvent objects sent on the application event bus by emitEvent or as Resource
 * states in LiveData. Every subscription goes into the injected CompositeDisposable, which
 * onCleared disposes. Failures go to handleError (message events) or handleRetrofitError (retry
 * dialogs counted in a retry counter on ValmeraApplication). A 401 with an expired token goes to
 * refreshTokenAndRetry: on success onTokenRefreshed reruns the fee-settings or org-details request
 * chosen by apiTag, and on failure setRefreshing leads through onLoginComplete to logout, which
 * clears stored data, restores a few values, drops push topics and starts TokenDeleteThread.
 */
package co.valmera.app.ui.base

import android.app.Application
import android.os.Bundle
import android.text.TextUtils
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.chatV2.events.GlobalSocketEvent
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.data.model.login_signup_otp.AllUserData
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.payments.ezcredit.CreateLeadResponse
import co.valmera.app.data.model.payments.settings.FeeSettingsModel
import co.valmera.app.data.model.zoomAuth.ZoomAuthData
import co.valmera.app.data.model.zoomAuth.ZoomData
import co.valmera.app.data.network.retrofit.RetrofitException

import com.freshchat.consumer.sdk.Freshchat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import analytics.AnalyticsTracker
import appstate.AppState
import utils.AppConstants
import common.ContentSync
import common.PermissionHelper
import remoteconfig.RemoteConfigSetup
import config.AppConfig
import data.DataManager
import errors.ApiError
import mj.CollectionUtils
import permissions.PermissionRequest2
import schedulers.SchedulerProvider

import java.net.SocketTimeoutException
import java.util.ArrayList
import java.util.HashMap

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * All dependencies come in through the constructor. compositeDisposable is disposed in onCleared,
 * and RxJava disposes anything added to a disposed CompositeDisposable at once, so no request
 * started after clearing will deliver a result.
 */
open class BaseViewModel @Inject constructor(
    private val dataManager: DataManager,
    val schedulerProvider: SchedulerProvider,
    val application: Application,
    private val firebaseMessaging: FirebaseMessaging,
    val compositeDisposable: CompositeDisposable
) : ViewModel(),
    BaseViewModelHelper {

    /**
     * Integer codes that each ViewEvent subclass passes up as eventType, so an observer can switch
     * on a number as well as on the class.
     */
    companion object BaseViewModelCompanion {
        const val EVENT_SHOW_ERROR_MESSAGE = -1
        const val EVENT_SHOW_RETRY_DIALOG = 0
        const val EVENT_SHOW_MESSAGE_DIALOG = 1
        const val EVENT_RELOAD_APP = 2
        const val EVENT_OPEN_DASHBOARD = 3
        const val EVENT_CLEAR_APP_DATA = 4
        const val EVENT_SHOW_PROGRESS = 5
        const val EVENT_FEE_SETTINGS_LOADED = 7
        const val EVENT_CLOSE_FEE_DIALOG = 8
        const val EVENT_LEAD_CREATED = 9
        const val EVENT_SYNC_COMPLETE = 10
        const val EVENT_BLOCKED_PACKAGES_LOADED = 11
        const val EVENT_NAVIGATE_TO_ROUTE = 12
        const val EVENT_SOCKET_EVENT_RECEIVED = 13
        const val EVENT_CMS_BLOCKED_PACKAGES_LOADED = 14
        const val EVENT_SHOW_CONFLICT_ERROR = 15

        /**
         * Events that emitEvent sends on the application bus. ShowRetryDialog carries the original
         * bundle and apiTag so that a retry can tell which request failed; the other events carry
         * only the data their screen needs.
         */
        sealed class ViewEvent(val eventType: Int) {
            class ShowErrorMessage(val message: String?) : ViewEvent(BaseViewModelCompanion.EVENT_SHOW_ERROR_MESSAGE)
            class ShowRetryDialog(val bundle: Bundle?, val action: String?, val type: String?) : ViewEvent(BaseViewModelCompanion.EVENT_SHOW_RETRY_DIALOG)
            /**
             * Holds either a ready message or a string resource id, and both default to null;
             * emitErrorMessage fills messageRes with its errorCode argument.
             */
            class ShowMessageDialog(val message: String? = null, val messageRes: Int? = null) : ViewEvent(BaseViewModelCompanion.EVENT_SHOW_MESSAGE_DIALOG)
            class ReloadApp : ViewEvent(BaseViewModelCompanion.EVENT_RELOAD_APP)
            class OpenDashboard : ViewEvent(BaseViewModelCompanion.EVENT_OPEN_DASHBOARD)
            class ClearAppData : ViewEvent(BaseViewModelCompanion.EVENT_CLEAR_APP_DATA)
            class ShowProgress(val isShowing: Boolean) : ViewEvent(BaseViewModelCompanion.EVENT_SHOW_PROGRESS)
            class FeeSettingsLoaded(val feeSettings: FeeSettingsModel) : ViewEvent(BaseViewModelCompanion.EVENT_FEE_SETTINGS_LOADED)
            class CloseFeeDialog : ViewEvent(BaseViewModelCompanion.EVENT_CLOSE_FEE_DIALOG)
            class LeadCreated(val response: CreateLeadResponse?) : ViewEvent(BaseViewModelCompanion.EVENT_LEAD_CREATED)
            class SyncComplete : ViewEvent(BaseViewModelCompanion.EVENT_SYNC_COMPLETE)
            class BlockedPackagesLoaded(val packages: ArrayList<String>) : ViewEvent(BaseViewModelCompanion.EVENT_BLOCKED_PACKAGES_LOADED)
            class NavigateToRoute(val message: String?) : ViewEvent(BaseViewModelCompanion.EVENT_NAVIGATE_TO_ROUTE)
            class SocketEventReceived(val event: GlobalSocketEvent) : ViewEvent(BaseViewModelCompanion.EVENT_SOCKET_EVENT_RECEIVED)
            class CmsBlockedPackagesLoaded(val packages: ArrayList<String>) : ViewEvent(BaseViewModelCompanion.EVENT_CMS_BLOCKED_PACKAGES_LOADED)
            class ShowConflictError(val message: String?) : ViewEvent(BaseViewModelCompanion.EVENT_SHOW_CONFLICT_ERROR)
        }
    }


    /**
     * Gets the onTokenRefreshed calls for apiTags that this class does not rerun itself; while it
     * is null such refreshes end without any further call.
     */
    private var delegate: BaseViewModelHelper? = null

    /**
     * Both tags are handed to the error handlers with a failed request and are compared in
     * onTokenRefreshed to pick which request to rerun after a token refresh.
     */
    private val feeSettingsTag = "API_FEE_SETTINGS"
    private val orgDetailsTag = "API_ORG_DETAILS"

    private val viewEventLiveData = MutableLiveData<ViewEvent>()
    /**
     * Backing LiveData for the three Zoom calls. Each call sets loading first and then success or
     * error, and only the read-only getters below are exposed.
     */
    private val zoomEntityData = MutableLiveData<Resource<ZoomData>>()
    private val zoomAuthData = MutableLiveData<Resource<ZoomAuthData>>()
    private val zoomSessionData = MutableLiveData<Resource<ZoomData>>()
    /**
     * Starts as null; Zoom failures post the RetrofitException message here as well as setting
     * Resource.error on their own LiveData.
     */
    val errorMessageLiveData = MutableLiveData<String?>(null)

    val zoomEntityLiveData: LiveData<Resource<ZoomData>>
        get() = zoomEntityData

    val zoomAuthLiveData: LiveData<Resource<ZoomAuthData>>
        get() = zoomAuthData

    val zoomSessionLiveData: LiveData<Resource<ZoomData>>
        get() = zoomSessionData

    /**
     * Replaces any earlier delegate; passing null stops forwarding of unmatched token refreshes.
     */
    fun setDelegate(delegate: BaseViewModelHelper?) {
        this.delegate = delegate
    }

    /**
     * Casts application to ValmeraApplication, so a different Application type throws
     * ClassCastException on the first event.
     */
    fun emitEvent(event: ViewEvent) {
        (application as ValmeraApplication).getEventBus().send(event)
    }

    /**
     * Parses the stored organization JSON again on every call through getSelectedOrganization; it
     * returns null when nothing is stored.
     */
    override fun getOrganizationDetails(): OrganizationDetails? {
        return getSelectedOrganization()
    }

    override fun isFeatureEnabled(): Boolean = dataManager.isFeatureEnabled()

    /**
     * Called by refreshTokenAndRetry once the new access token is stored. The fee-settings tag
     * reruns setScreenOrientation only when a bundle came with it, the org-details tag reruns
     * getOrgDetails, and any other tag, or the fee tag without a bundle, goes to the delegate.
     */
    override fun onTokenRefreshed(bundle: Bundle?, apiTag: String?) {
        if (bundle != null && apiTag == feeSettingsTag) {
            // The key matches the one setScreenOrientation writes on failure; if it is missing,
            // Bundle.getInt returns 0 rather than -1.
            setScreenOrientation(bundle.getInt("CARETAKER_TUTOR_ID"))
            return
        }

        if (apiTag == orgDetailsTag) {
            getOrgDetails()
            return
        }

        delegate?.onTokenRefreshed(bundle, apiTag)
    }

    /**
     * Maps a failure to one message event. Null gives the default API error text. HTTP 409 gives
     * ShowConflictError, and a 401 with an expired token starts a refresh and shows nothing. Any
     * other HTTP error shows the server message, or a generic text when that is null. NETWORK
     * gives the connection text, and every other kind gives the generic text.
     */
    override fun handleError(exception: RetrofitException?, bundle: Bundle?, apiTag: String?) {
        if (exception == null) {
            emitEvent(ViewEvent.ShowErrorMessage(getStringSafe(R.string.api_default_error)))
            return
        }

        when (exception.getKind()) {
            RetrofitException.Kind.HTTP -> {
                when {
                    exception.getCode() == 409 -> emitEvent(ViewEvent.ShowConflictError(exception.getErrorMessage()))
                    // A 401 whose token has not expired is not refreshed; it drops through to the
                    // message branches below.
                    exception.getCode() == 401 && exception.isTokenExpired() -> refreshTokenAndRetry(bundle, apiTag)
                    exception.getErrorMessage() != null -> emitEvent(ViewEvent.ShowErrorMessage(exception.getErrorMessage()))
                    else -> emitEvent(ViewEvent.ShowErrorMessage(getStringSafe(R.string.some_error)))
                }
            }
            RetrofitException.Kind.NETWORK -> {
                emitEvent(ViewEvent.ShowErrorMessage(getStringSafe(R.string.connection_error)))
            }
            else -> {
                emitEvent(ViewEvent.ShowErrorMessage(getStringSafe(R.string.some_error)))
            }
        }
    }

    /**
     * Unlike handleError, this always answers with a retry dialog, except for a 401, which never
     * shows a dialog. The retry counter lives in ValmeraApplication, so all view models share
     * it, and here it only ever grows. getOrgDetails resets it to zero after a success.
     */
    open fun handleRetrofitError(exception: RetrofitException?, bundle: Bundle?, apiTag: String?) {
        // A null exception emits nothing here, whereas handleError shows a default message.
        if (exception == null) return

        when (exception.getKind()) {

            RetrofitException.Kind.NETWORK -> {
                when {
                    // Worked example with the shared counter at 0: the first three timeouts raise
                    // it to 1, 2 and 3 and each shows SOMETHING_WENT_WRONG; the fourth finds 3 and
                    // shows INTERRUPTION without counting.
                    exception.cause is SocketTimeoutException -> {
                        // Timeouts are retried a few times before the user is told of an interruption
                        if (ValmeraApplication.apiRetryCount < 3) {
                            ValmeraApplication.apiRetryCount++
                            emitEvent(ViewEvent.ShowRetryDialog(bundle, apiTag, AppConstants.ErrorType.SOMETHING_WENT_WRONG.value))
                        } else {
                            emitEvent(ViewEvent.ShowRetryDialog(bundle, apiTag, AppConstants.ErrorType.INTERRUPTION.value))
                        }
                    }
                    else -> {
                        // Network errors other than timeouts show a retry dialog without touching
                        // the shared counter.
                        emitEvent(ViewEvent.ShowRetryDialog(bundle, apiTag, AppConstants.ErrorType.SOMETHING_WENT_WRONG.value))
                    }
                }
            }

            RetrofitException.Kind.HTTP -> {
                // Read once before the when; the 5xx branch compares this snapshot and then
                // increments the live counter.
                val attempts = ValmeraApplication.apiRetryCount
                when (exception.getCode()) {
                    // A refresh that fails later ends in setRefreshing and logout through
                    // refreshTokenAndRetry.
                    401 -> { if (exception.isTokenExpired()) refreshTokenAndRetry(bundle, apiTag) }
                    // These share the counter with timeouts. After two timeouts (counter 2), one
                    // 503 raises it to 3, and the next 502 shows INTERRUPTION. Only a successful
                    // getOrgDetails sets it back to zero.
                    503, 502, 504 -> {
                        if (attempts < 3) {
                            ValmeraApplication.apiRetryCount++
                            emitEvent(ViewEvent.ShowRetryDialog(bundle, apiTag, AppConstants.ErrorType.SOMETHING_WENT_WRONG.value))
                        } else {
                            emitEvent(ViewEvent.ShowRetryDialog(bundle, apiTag, AppConstants.ErrorType.INTERRUPTION.value))
                        }
                    }
                    // A 510 shows the update-mode dialog and is not counted.
                    510 -> emitEvent(ViewEvent.ShowRetryDialog(bundle, apiTag, AppConstants.ErrorType.UPDATE_MODE.value))
                    else -> emitEvent(ViewEvent.ShowRetryDialog(bundle, apiTag, AppConstants.ErrorType.SOMETHING_WENT_WRONG.value))
                }
            }

            else -> {
                emitEvent(ViewEvent.ShowRetryDialog(bundle, apiTag, AppConstants.ErrorType.SOMETHING_WENT_WRONG.value))
            }
        }
    }

    /**
     * Reacts only to an HTTP 401 with an expired token by refreshing and retrying; any other
     * failure, and null, produce no event.
     */
    open fun retryOnUnauthorized(exception: RetrofitException?, bundle: Bundle?, apiTag: String?) {
        if (exception == null) return
        if (exception.getKind() == RetrofitException.Kind.HTTP && exception.getCode() == 401 && exception.isTokenExpired()) {
            refreshTokenAndRetry(bundle, apiTag)
        }
    }

    /**
     * Builds the lead request body with instalmentId, leaving the field out when the id is null.
     * Progress is shown first and hidden on both outcomes before the result event. A throwable
     * that is not a RetrofitException gives a ShowMessageDialog with both fields null.
     */
    override fun onNavigationSelected(instalmentId: Int?) {
        val jsonObjectBuilder = JsonObject()
        instalmentId?.let { jsonObjectBuilder.addProperty("instalmentId", it) }

        emitEvent(ViewEvent.ShowProgress(true))

        compositeDisposable.add(
            dataManager.createLead(dataManager.getAccessToken(), jsonObjectBuilder)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    { response ->
                        emitEvent(ViewEvent.ShowProgress(false))
                        emitEvent(ViewEvent.LeadCreated(response))
                    },
                    { throwable ->
                        emitEvent(ViewEvent.ShowProgress(false))
                        val rex = throwable as? RetrofitException
                        emitEvent(ViewEvent.ShowMessageDialog(rex?.getErrorMessage(), null))
                    }
                )
        )
    }

    /**
     * A non-null zoomSessionId is stored first, so a null argument reuses the id stored by an
     * earlier call. stackType is added unless type is -1; a null type is not -1, so Gson adds
     * stackType as JSON null. Only a RetrofitException moves the LiveData out of loading.
     */
    override fun endSession(zoomSessionId: Int?, type: Int?) {
        zoomSessionData.value = Resource.loading()
        zoomSessionId?.let { dataManager.setZoomSessionId(it) }

        val jsonObjectBuilder = JsonObject()
        jsonObjectBuilder.addProperty("sessionId", dataManager.getZoomSessionId())
        if (type != -1) jsonObjectBuilder.addProperty("stackType", type)

        compositeDisposable.add(
            dataManager.fetchZoomSession(dataManager.getAccessToken(), dataManager.getStudentName(), dataManager.getImageUrl(), jsonObjectBuilder)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    { response -> zoomSessionData.value = Resource.success(response.zoomData) },
                    { throwable ->
                        (throwable as? RetrofitException)?.let {
                            // Error is set directly because the callback runs on the ui scheduler;
                            // the message is posted, so observers of errorMessageLiveData see it
                            // in a later main-thread pass.
                            zoomSessionData.value = Resource.error(ApiError(it))
                            errorMessageLiveData.postValue(it.getErrorMessage())
                            handleError(it, null)
                        }
                    }
                )
        )
    }

    /**
     * postData is passed on unchanged. On success the server message is shown in a dialog before
     * the auth data is published. On a RetrofitException the error state, the posted message and a
     * dialog all carry the same error text. Any other throwable leaves the state at loading.
     */
    open fun fetchZoomAuth(postData: String?) {
        zoomAuthData.value = Resource.loading()

        compositeDisposable.add(
            dataManager.fetchZoomAuthAccess(dataManager.getAccessToken(), postData)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    { response ->
                        emitEvent(ViewEvent.ShowMessageDialog(response.message, null))
                        zoomAuthData.value = Resource.success(response.getZoomAuthData())
                    },
                    { throwable ->
                        (throwable as? RetrofitException)?.let {
                            zoomAuthData.value = Resource.error(ApiError(it))
                            errorMessageLiveData.postValue(it.getErrorMessage())
                            emitEvent(ViewEvent.ShowMessageDialog(it.getErrorMessage(), null))
                        }
                    }
                )
        )
    }

    /**
     * Sends {"entityIds": [...], "entityType": n} with the student name and image URL. On a
     * RetrofitException the error text is also formatted into the zoom_session_error string and
     * shown as a message dialog.
     */
    open fun fetchZoomEntityData(entityIds: JsonArray, entityType: Int) {
        zoomEntityData.value = Resource.loading()

        val jsonObjectBuilder = JsonObject()
        jsonObjectBuilder.add("entityIds", entityIds)
        jsonObjectBuilder.addProperty("entityType", entityType)

        compositeDisposable.add(
            dataManager.fetchZoomEntityData(dataManager.getAccessToken(), dataManager.getStudentName(), dataManager.getImageUrl(), jsonObjectBuilder)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    { response -> zoomEntityData.value = Resource.success(response.zoomData) },
                    { throwable ->
                        (throwable as? RetrofitException)?.let {
                            zoomEntityData.value = Resource.error(ApiError(it))
                            errorMessageLiveData.postValue(it.getErrorMessage())
                            emitErrorMessage(application.getString(R.string.zoom_session_error, (throwable as RetrofitException).getErrorMessage()))
                        }
                    }
                )
        )
    }

    /**
     * Runs only when the stored user type is STUDENT (isVisible). It builds analytics parameters
     * from the arguments and hands them to trackEvent.
     */
    override fun showDialog(type: Int?, mandatory: String?, isQuantity: String?, courseId: String?, coursePrice: String?) {
        if (!isVisible()) return
        val jsonObjectBuilder = AnalyticsTracker.buildEventParams(type, mandatory, isQuantity, courseId, coursePrice)
        trackEvent(jsonObjectBuilder)
    }

    fun emitNavigationRoute(navigationRoute: String?) {
        emitEvent(ViewEvent.NavigateToRoute(navigationRoute))
    }

    /**
     * errorCode fills the messageRes slot of ShowMessageDialog, so the receiver treats it as a
     * string resource id.
     */
    fun emitErrorMessage(message: String? = null, errorCode: Int? = null) {
        emitEvent(ViewEvent.ShowMessageDialog(message, errorCode))
    }

    fun getAppKey(): String = AppConfig.getAppKey()

    /**
     * A null token does nothing. Otherwise the stored FCM token is cleared and the current one is
     * requested; when that task succeeds, onFcmTokenComplete passes this token on as authToken to
     * updatePushTopics, which uses it as a topic name and prefix. The stored FCM token is set
     * again only when registerDeviceToken succeeds there.
     */
    override fun showToast(token: String?) {
        if (token == null) return
        dataManager.setFcmToken(null)
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener { task ->
            onFcmTokenComplete(token, task)
        }
    }

    /**
     * Returns an empty string instead of throwing when the resource lookup fails, for example for
     * an unknown id.
     */
    fun getStringSafe(stringId: Int) = try {
        application.getString(stringId)
    } catch (e: Exception) {
        ""
    }

    fun setProgress(loading: Boolean) {
        emitEvent(ViewEvent.ShowProgress(loading))
    }

    /**
     * Forwards only GlobalSocketEvent items from the socket bus as SocketEventReceived. It uses
     * the Rx schedulers directly rather than schedulerProvider, and every call adds one more
     * subscription, so two calls forward each event twice.
     */
    open fun subscribeToSocketEvents() {
        compositeDisposable.add(
            (application as ValmeraApplication).getSocketEventBus().toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { event ->
                    if (event is GlobalSocketEvent) {
                        emitEvent(ViewEvent.SocketEventReceived(event))
                    }
                }
        )
    }

    /**
     * Emits BlockedPackagesLoaded and CmsBlockedPackagesLoaded separately, each only for a
     * non-empty list, so an empty response emits neither. Failures are only logged.
     */
    open fun fetchBlockedPackages() {
        compositeDisposable.add(
            dataManager.fetchBlockedPackages(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    { model ->
                        val blockedPackages = model.data.blockedPackages
                        if (blockedPackages.isNotEmpty()) {
                            emitEvent(ViewEvent.BlockedPackagesLoaded(blockedPackages))
                        }
                        val cmsBlockedPackages = model.data.cmsBlockedPackages
                        if (CollectionUtils.isGreaterThan(cmsBlockedPackages.size, 0) && cmsBlockedPackages.isNotEmpty()) {
                            emitEvent(ViewEvent.CmsBlockedPackagesLoaded(cmsBlockedPackages))
                        }
                    },
                    { throwable -> Log.d("TAG", "fetchBlockedPackages: " + throwable.localizedMessage) }
                )
        )
    }

    /**
     * When the saved user id no longer matches the current one, the stored user data and extras
     * are overwritten with empty strings.
     */
    open fun clearStaleUserData() {
        if (dataManager.getSavedUserId() != dataManager.getUserId()) {
            dataManager.setStoredUserData("")
            dataManager.setStoredUserExtras("")
        }
    }

    /**
     * True exactly when the stored login mode equals MODE_LOGGED_IN's type.
     */
    override fun isGuest(): Boolean = dataManager.getLoginMode() == AppConstants.LoginMode.MODE_LOGGED_IN.type

    /**
     * Needs isInternational to be one and isPaymentEnabled to be zero; the stored organization
     * JSON is parsed once for each check.
     */
    override fun isPaidUser(): Boolean {
        return CollectionUtils.isOne(getOrganizationDetails()?.isInternational) &&
            CollectionUtils.isZero(getOrganizationDetails()?.isPaymentEnabled)
    }

    /**
     * Builds a new model from the stored values on every call, so later writes to DataManager do
     * not change a model already returned.
     */
    override fun getUserModel(): UserBaseModel = UserBaseModel().apply {
        setId(dataManager.getUserId())
        setName(dataManager.getUserName())
        setEmail(dataManager.getUserEmail())
        setMobile(dataManager.getUserMobile())
        setType(dataManager.getUserType())
    }

    /**
     * Returns null for a null or empty stored string. A new Gson parses the string on each call,
     * so values written by applyOrgSettings show up on the next call. Malformed JSON makes Gson
     * throw.
     */
    override fun getSelectedOrganization(): OrganizationDetails? {
        val organizationJson = dataManager.getOrgDetailsJson()
        return if (organizationJson != null && organizationJson != "") {
            Gson().fromJson(organizationJson, object : TypeToken<OrganizationDetails>() {}.type)
        } else {
            null
        }
    }

    override fun getHelpVideos(): ArrayList<HelpVideoData>? = dataManager.getHelpVideos()

    /**
     * True when the stored teacher flag is one.
     */
    override fun isTeacher(): Boolean = CollectionUtils.isOne(dataManager.getTeacherFlag())

    /**
     * True only for the plan type "faculty"; a null plan gives false.
     */
    override fun isSessionActive(): Boolean = dataManager.getPlanType()?.contentEquals("faculty") ?: false

    /**
     * True when the stored user type is GUEST.
     */
    override fun isSwipeEnabled(): Boolean = dataManager.getUserType() == AppConstants.UserType2.GUEST.value

    /**
     * Loads fee settings; a caretakerId of -1 is sent as a null tutor id. On success the tax is
     * stored and caretakerId is saved unchanged, so -1 stays -1. On failure the dialog is closed
     * and the id goes into a bundle with feeSettingsTag, so an expired-token refresh reruns this
     * method through onTokenRefreshed.
     */
    override fun setScreenOrientation(caretakerId: Int) {
        emitEvent(ViewEvent.ShowProgress(true))
        val tutorId = if (caretakerId == -1) null else caretakerId

        compositeDisposable.add(
            dataManager.fetchFeeSettings(dataManager.getAccessToken(), tutorId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    { feeSettings ->
                        dataManager.setTax(feeSettings.feeSettings.tax)
                        dataManager.setCaretakerTutorId(caretakerId)
                        emitEvent(ViewEvent.ShowProgress(false))
                        emitEvent(ViewEvent.FeeSettingsLoaded(feeSettings))
                    },
                    { throwable ->
                        emitEvent(ViewEvent.ShowProgress(false))
                        emitEvent(ViewEvent.ShowMessageDialog(getStringSafe(R.string.error_fetching_tax_settings), null))
                        emitEvent(ViewEvent.CloseFeeDialog())

                        val bundle = Bundle().apply { putInt("CARETAKER_TUTOR_ID", caretakerId) }
                        handleError(throwable as? RetrofitException, bundle, feeSettingsTag)
                    }
                )
        )
    }

    /**
     * Returns true only for a PARENT user (isUpdateRequired) whose stored children JSON holds at
     * least one child. A null JSON string parses to null and gives false. When no student is
     * selected (-1), the first child becomes the selected one as a side effect.
     */
    override fun isNetworkAvailable(): Boolean {
        if (isUpdateRequired().not()) return false
        val students: ArrayList<StudentBaseModel>? =
            Gson().fromJson(dataManager.getChildrenJson(), object : TypeToken<ArrayList<StudentBaseModel>>() {}.type)
        if (students != null && students.size > 0) {
            // Fall back to the first child when no student is selected yet
            if (dataManager.getSelectedStudentId() == -1) {
                dataManager.setSelectedStudentId(students[0].studentId)
            }
            return true
        }
        return false
    }

    /**
     * isVisible, isAuthenticated and isUpdateRequired test the stored user type for STUDENT, TUTOR
     * and PARENT; the code here uses isVisible as the student check and isUpdateRequired as the
     * parent check.
     */
    override fun isVisible(): Boolean = dataManager.getUserType() == AppConstants.UserType2.STUDENT.value

    /**
     * True only for the plan type "premium"; updatePushTopics uses it to choose between the pro
     * and non-pro tutor topics.
     */
    override fun isAdded(): Boolean = dataManager.getPlanType()?.contentEquals("premium") ?: false

    override fun isAuthenticated(): Boolean = dataManager.getUserType() == AppConstants.UserType2.TUTOR.value

    override fun isUpdateRequired(): Boolean = dataManager.getUserType() == AppConstants.UserType2.PARENT.value

    override fun getRole(): Int = dataManager.getRole()

    /**
     * A response whose responseData is null changes nothing. Otherwise the data is published to
     * AppState first and then saved through applyUserData. Any failure only sets the AppState
     * user-details error flag.
     */
    open fun fetchUserDetails() {
        compositeDisposable.add(
            dataManager.fetchUserDetails(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    { response ->
                        response.data?.responseData?.let {
                            AppState.setUserData(response.data.responseData)
                            applyUserData(response.data.responseData)
                        }
                    },
                    { AppState.getUserDetailsError().value = true }
                )
        )
    }

    /**
     * Progress is shown only when isLoginRequired is set. Success resets the shared retry counter,
     * hides progress, publishes to AppState only when isLoginRequired is false, saves the details
     * and emits SyncComplete. On failure the progress flag is sent again with isLoginRequired, so
     * a login flow keeps its loader under the retry dialog while other callers get the AppState
     * error flag.
     */
    override fun getOrgDetails(isLoginRequired: Boolean) {
        emitEvent(ViewEvent.ShowProgress(isLoginRequired))

        compositeDisposable.add(
            dataManager.fetchOrgDetails(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    { orgDetails ->
                        if (ValmeraApplication.apiRetryCount > 0) ValmeraApplication.apiRetryCount = 0
                        emitEvent(ViewEvent.ShowProgress(false))
                        if (!isLoginRequired) AppState.setOrgDetails(orgDetails)
                        saveOrgDetails(orgDetails)
                        emitEvent(ViewEvent.SyncComplete())
                    },
                    { throwable ->
                        emitEvent(ViewEvent.ShowProgress(isLoginRequired))
                        if (!isLoginRequired) {
                            AppState.getOrgDetailsError().value = true
                        } else {
                            // Passing orgDetailsTag means that an expired-token refresh reruns
                            // getOrgDetails through onTokenRefreshed.
                            handleRetrofitError(throwable as? RetrofitException, null, orgDetailsTag)
                        }
                    }
                )
        )
    }

    /**
     * Missing nested data sets the voice-notes and notification-panel flags to NO, and
     * applyOrgSettings stores nothing more for a null organization.
     */
    private fun saveOrgDetails(orgDetailsResponse: OrgDetailsResponse?) {
        val organizationDetails = orgDetailsResponse?.orgDetailsData?.organizationDetails
        dataManager.setIsVoiceNotes(organizationDetails?.isVoiceNotes ?: AppConstants.FlagValue.NO.value)
        dataManager.setIsNotificationPanel(organizationDetails?.isNotificationPanel ?: AppConstants.FlagValue.NO.value)
        applyOrgSettings(organizationDetails)
    }

    /**
     * Turns permission strings into PermissionRequest2 entries through PermissionHelper, as a list
     * here and as an array in getFileTypes.
     */
    override fun getMediaList(vararg permissions: String): List<PermissionRequest2> =
        PermissionHelper.getPermissionEnumsList(*permissions)

    override fun getFileTypes(vararg permissions: String): Array<PermissionRequest2> =
        PermissionHelper.getPermissionEnums(*permissions)

    /**
     * Drops the same topic names that updatePushTopics subscribes to, with appKey in place of its
     * authToken, and does so for every role regardless of the stored user type. The wl_ topics are
     * skipped when appKey is "clp", the same rule updatePushTopics applies.
     */
    fun clearStaleUserDataTopics(appKey: String?) {
        firebaseMessaging.unsubscribeFromTopic(appKey)
        firebaseMessaging.unsubscribeFromTopic("valmera_all")
        if (appKey != "clp") {
            firebaseMessaging.unsubscribeFromTopic("wl_all")
            firebaseMessaging.unsubscribeFromTopic("wl_tutors")
            firebaseMessaging.unsubscribeFromTopic("wl_pro_tutors")
            firebaseMessaging.unsubscribeFromTopic("wl_non_pro_tutors")
            firebaseMessaging.unsubscribeFromTopic("wl_students")
            firebaseMessaging.unsubscribeFromTopic("wl_parents")
        }
        firebaseMessaging.unsubscribeFromTopic("tutors")
        firebaseMessaging.unsubscribeFromTopic("students")
        firebaseMessaging.unsubscribeFromTopic("parents")
        firebaseMessaging.unsubscribeFromTopic("${appKey}_tutors")
        firebaseMessaging.unsubscribeFromTopic("pro_tutors")
        firebaseMessaging.unsubscribeFromTopic("non_pro_tutors")
        firebaseMessaging.unsubscribeFromTopic("${appKey}_pro_tutors")
        firebaseMessaging.unsubscribeFromTopic("${appKey}_non_pro_tutors")
        firebaseMessaging.unsubscribeFromTopic("${appKey}_students")
        firebaseMessaging.unsubscribeFromTopic("${appKey}_parents")
    }

    /**
     * Stores the access token, refresh token and expiry together; a null argument leaves all three
     * untouched.
     */
    open fun saveAuthTokens(allUserData: AllUserData?) {
        if (allUserData == null) return
        dataManager.setAccessToken(allUserData.token)
        dataManager.setRefreshToken(allUserData.refreshToken)
        dataManager.setTokenExpiryTime(allUserData.tokenExpiryTime)
    }

    /**
     * Marks the session as logged in before writing any profile values. The primary user id is
     * written only while it is unset, and the display name and profile image only while they are
     * empty, so values already stored are kept. The mobile number gets a "+" prefix, e.g.
     * "15550100" becomes "+15550100", and a null number becomes "+null" through the string
     * template.
     */
    open fun saveUserProfile(allUserData: AllUserData?) {
        if (allUserData == null) return

        dataManager.setLoginMode(AppConstants.LoginMode.MODE_LOGGED_IN)

        allUserData.user?.let {
            dataManager.setUserId(it.id)
            if (CollectionUtils.isUnset(dataManager.getPrimaryUserId())) {
                dataManager.setPrimaryUserId(it.id)
            }

            if (dataManager.getDisplayName().isNullOrEmpty()) {
                dataManager.setDisplayName(it.name)
            }
            if (dataManager.getProfileImageUrl().isNullOrEmpty()) {
                dataManager.setProfileImageUrl(it.imageUrl)
            }

            dataManager.setUserName(it.name)
            dataManager.setUserEmail(it.email)
            dataManager.setUserMobile("+${it.mobile}")
            dataManager.setUserImageUrl(it.imageUrl)
            dataManager.setUserDob(it.dob)
            dataManager.setUserBio(it.bio)
            dataManager.setUserType(it.type)
            dataManager.setUserCreatedDate(allUserData.userCreatedDate)
            dataManager.setIsRenewalPending(it.isRenewalPending)
            dataManager.setIsSubAdmin(it.isSubAdmin)
            dataManager.setDiySubadmin(it.diySubadmin)
            dataManager.setBatchFullPermission(it.batchFullPermission)
            dataManager.setCourseFullPermission(it.courseFullPermission)
            dataManager.setFreeMaterialEnabled(it.freeMaterialEnabled)
            dataManager.setIsDiySubAdminSettingEnabled(it.isDiySubAdminSettingEnabled)
            dataManager.setIsDiySubAdminPremiumStatus(it.isDiySubAdminPremiumStatus)
        }

        // Notification preferences are written only when userSettings is present; otherwise the
        // earlier values stay.
        allUserData.userSettings?.let {
            dataManager.setSmsSettings(it.sms)
            dataManager.setEmailSettings(it.emails)
            dataManager.setNotificationSettings(it.notifications)
        }
    }

    /**
     * The children JSON is written before the selection check because hasStudentWithId reads it
     * back. With selected id 42 and children 7 and 42, the selection stays 42; with children 7 and
     * 9 it becomes 7. No children gives -1. A null argument stores parent id -1 and Gson's "null"
     * as the JSON.
     */
    open fun saveParentData(allUserData: AllUserData?) {
        dataManager.setParentId(allUserData?.parentID ?: -1)
        dataManager.setChildrenJson(Gson().toJson(allUserData?.children))

        if (allUserData?.children != null && CollectionUtils.isGreaterThan(allUserData.children.size, 0)) {
            if (dataManager.getSelectedStudentId() != -1 && hasStudentWithId(dataManager.getSelectedStudentId())) {
                dataManager.setSelectedStudentId(dataManager.getSelectedStudentId())
            } else {
                dataManager.setSelectedStudentId(allUserData.children[0].studentId)
            }
        } else {
            dataManager.setSelectedStudentId(-1)
        }
    }

    /**
     * A null argument or missing id stores -1, and the parents list is stored as JSON even when
     * null.
     */
    open fun saveStudentData(allUserData: AllUserData?) {
        dataManager.setStudentId(allUserData?.studentID ?: -1)
        dataManager.setParentsJson(Gson().toJson(allUserData?.parents))
    }

    /**
     * A null argument stores nothing. Missing ids and flags fall back to -1, and the caretaker
     * chat permission is written only when permissions are present.
     */
    open fun saveTutorData(allUserData: AllUserData?) {
        if (allUserData != null) {
            dataManager.setTutorId(allUserData.tutorID ?: -1)
            dataManager.setPremiumExpiry(allUserData.premiumExpiry)
            dataManager.setPremiumStatus(allUserData.premiumStatus ?: -1)
            dataManager.setPremiumType(allUserData.premiumType)
            dataManager.setIsCaretaker(allUserData.isCaretaker() ?: -1)

            allUserData.caretakerPermissions?.let { permissions ->
                dataManager.setCaretakerChatPermission(permissions.chats)
            }

            dataManager.setUpgradeToProJson(Gson().toJson(allUserData.upgradeToPro))
        }
    }

    /**
     * The user ids are read before saveUserProfile writes the new id. After profile fields are
     * saved, exactly one role-specific saver runs, chosen by user.type; an unknown or null type
     * saves only the profile.
     */
    fun applyUserData(allUserData: AllUserData) {
        val oldUserId = dataManager.getUserId()
        val lastUserId = dataManager.getLastLoggedInUserId()

        // A different account was used before: drop its cached data
        if (CollectionUtils.isSet(lastUserId) && lastUserId != oldUserId) {
            dataManager.setCachedUserMap(HashMap())
            dataManager.clearCachedData()
            emitEvent(ViewEvent.ClearAppData())
            // Setting -1 marks no previous account, so the cache is not cleared again on the next
            // call; logout writes a real id here unless data is cleared on logout.
            dataManager.setLastLoggedInUserId(-1)
        }

        // Records the start time for offline deletion only for a logged-in student.
        if (dataManager.getLoginMode() == AppConstants.LoginMode.MODE_LOGGED_IN.type && isVisible()) {
            dataManager.setOfflineDeletionStartTime(System.currentTimeMillis())
            println("offlineDeletionStartTime: ${dataManager.getOfflineDeletionStartTime()}")
        }

        saveUserProfile(allUserData)

        when (allUserData.user?.type) {
            AppConstants.UserType2.TUTOR.value -> saveTutorData(allUserData)
            AppConstants.UserType2.STUDENT.value -> saveStudentData(allUserData)
            AppConstants.UserType2.PARENT.value -> saveParentData(allUserData)
            AppConstants.UserType2.GUEST.value -> saveGuestId(allUserData)
        }
    }

    /**
     * Returns without writing when the argument or its guestID is null.
     */
    open fun saveGuestId(allUserData: AllUserData?) {
        allUserData?.guestID ?: return
        dataManager.setGuestId(allUserData.guestID)
    }

    /**
     * A null organization writes nothing. Otherwise the whole object is also stored as JSON, which
     * getSelectedOrganization parses back. A buildType of 6 is saved as the custom-build flag, and
     * RemoteConfigSetup.setup runs on every non-null call.
     */
    open fun applyOrgSettings(organizationDetails: OrganizationDetails?) {
        if (organizationDetails != null) {
            dataManager.setIsStoreEnabled(organizationDetails.isStoreEnabled)
            dataManager.setIsGroupStudyEnabled(organizationDetails.isGroupStudyEnabled)
            dataManager.setOrgDetailsJson(Gson().toJson(organizationDetails))
            dataManager.setHelpVideos(organizationDetails.helpVideos)
            dataManager.setYoutubeKey(organizationDetails.youtubeKey)
            dataManager.setIsWatermarkActive(organizationDetails.isWatermarkActive)
            dataManager.setIsWebSocketEnabled(organizationDetails.isWebSocketEnabled)
            dataManager.setFacebookAppId(organizationDetails.facebookAppId)
            dataManager.setFacebookClientToken(organizationDetails.facebookClientToken)
            dataManager.setTotalStudents(organizationDetails.totalStudents)
            dataManager.setOrgCreatedDate(organizationDetails.orgCreatedDate)
            dataManager.setTotalSignedUp(organizationDetails.totalSignedUp)
            dataManager.setTotalStudyMaterial(organizationDetails.totalStudyMaterial)
            dataManager.setAppUsageStartDate(organizationDetails.appUsageStartDate)
            dataManager.setYoutubeHtml(organizationDetails.youtubeHtml)
            dataManager.setRestrictScreenCast(organizationDetails.restrictScreenCast)
            dataManager.setCurrencySymbol(organizationDetails.currencySymbol)
            dataManager.setIsInternationalFormat(organizationDetails.isInternationalFormat)
            dataManager.setIsPostfix(organizationDetails.isPostfix)
            dataManager.setAppIconUrl(organizationDetails.appIconUrl)
            dataManager.setOrgName(organizationDetails.orgName)
            dataManager.setContactUsJson(Gson().toJson(organizationDetails.contactUs))
            dataManager.setSendSmsEnabled(organizationDetails.sendSmsEnabled)
            dataManager.setIsNewStoreUI(organizationDetails.isNewStoreUI)
            dataManager.setNewLoader(organizationDetails.newLoader)
            dataManager.setIsWebStoreEnabled(organizationDetails.isWebStoreEnabled)
            dataManager.setWebStoreUrl(organizationDetails.webStoreUrl)
            dataManager.setOrgAppColor(organizationDetails.orgAppColor)
            dataManager.setImgMarketing(organizationDetails.imgMarketing)
            dataManager.setIsDiy(organizationDetails.isDiy)
            dataManager.setIsCustomBuild(organizationDetails.buildType == 6)
            dataManager.setIsActiveSubscriber(organizationDetails.isActiveSubscriber)
            dataManager.setIsGenericShare(organizationDetails.isGenericShare)
            dataManager.setNewLiveServiceEnabled(organizationDetails.newLiveServiceEnabled)
            dataManager.setOfflineDeletionOnLogout(organizationDetails.offlineDeletionOnLogout)
            dataManager.setOfflineCheckMaxHours(organizationDetails.offlineCheckMaxHours)
            dataManager.setCanAssignLiveClass(organizationDetails.canAssignLiveClass)
            dataManager.setIsCourseMultipleValidityEnabled(organizationDetails.isCourseMultipleValidityEnabled)
            dataManager.setAllowExceedsCapabilitiesExo(organizationDetails.allowExceedsCapabilitiesExo)
            dataManager.setCountryCode(organizationDetails.countryCode)
            dataManager.setDefaultLanguage(organizationDetails.defaultLanguage)
            dataManager.setIsBatchesEnabled(organizationDetails.isBatchesEnabled)
            dataManager.setIsEnquiryEnabled(organizationDetails.isEnquiryEnabled)
            dataManager.setLatestApkVersion(organizationDetails.latestApkVersion)
            dataManager.setApkUrl(organizationDetails.getApkURL())
            dataManager.setIsForceUpdateApkEnabled(organizationDetails.isForceUpdateAPKEnabled)
            dataManager.setIsPdfWatermarkEnabled(organizationDetails.isPdfWatermarkEnabled)
            dataManager.setZSignature(organizationDetails.zSignature)
            RemoteConfigSetup.setup()
            dataManager.setInitSocketOnLoad(organizationDetails.initSocketOnLoad)
            dataManager.setNewLiveArch(organizationDetails.newLiveArch)
        }
    }

    /**
     * Sends the stored refresh token and org id. Success stores only the new access token and
     * expiry, leaving the refresh token unchanged, then reruns the request through
     * onTokenRefreshed before hiding progress. Failure goes through setRefreshing(true) to
     * onLoginComplete(true, true), which logs out with the logged-out message and a reload.
     */
    open fun refreshTokenAndRetry(bundle: Bundle?, apiTag: String?) {
        emitEvent(ViewEvent.ShowProgress(true))
        compositeDisposable.add(
            dataManager.refreshAuthToken(buildRefreshTokenParams())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    { authTokenModel ->
                        dataManager.setAccessToken(authTokenModel.getAuthToken().getToken())
                        dataManager.setTokenExpiryTime(authTokenModel.getAuthToken().getTokenExpiryTime())
                        onTokenRefreshed(bundle, apiTag)
                        emitEvent(ViewEvent.ShowProgress(false))
                    },
                    {
                        emitEvent(ViewEvent.ShowProgress(false))
                        setRefreshing(true)
                    }
                )
        )
    }

    /**
     * Builds {"refreshToken": ..., "orgId": n}; a null refresh token becomes a JSON null.
     */
    fun buildRefreshTokenParams(): JsonObject {
        val refreshToken = dataManager.getRefreshToken()
        val jsonObjectBuilder = JsonObject()
        jsonObjectBuilder.addProperty("refreshToken", refreshToken)
        jsonObjectBuilder.addProperty("orgId", getOrgId())
        return jsonObjectBuilder
    }

    /**
     * Integer.parseInt throws NumberFormatException for a non-numeric configured org id, and this
     * happens while refreshTokenAndRetry builds its request.
     */
    fun getOrgId() = Integer.parseInt(AppConfig.getOrgId())

    /**
     * Expects the stored children JSON to hold a list; saveParentData calls it only after writing
     * a non-empty children list.
     */
    fun hasStudentWithId(studentId: Int): Boolean {
        val students: ArrayList<StudentBaseModel> =
            Gson().fromJson(dataManager.getChildrenJson(), object : TypeToken<ArrayList<StudentBaseModel>>() {}.type)
        for (student in students) {
            if (student.studentId == studentId) return true
        }
        return false
    }

    /**
     * Forwards isLoginRequired as isShowLogoutMessage and always asks for an app reload.
     */
    override fun setRefreshing(isLoginRequired: Boolean) {
        onLoginComplete(isLoginRequired, true)
    }

    /**
     * The content list is read and synced on the io scheduler, off the main thread. logout is then
     * moved to the main dispatcher because it emits events and resets app state. It runs after a
     * failed read too, and an empty list skips only the sync.
     */
    fun fetchContentThenSync(isShowLogoutMessage: Boolean, isReloadApp: Boolean) {
        val contentObs = dataManager.getOfflineContentList()
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.io())

        compositeDisposable.add(
            contentObs.subscribe(
                { list ->
                    if (list.isNotEmpty()) {
                        ContentSync.syncContent(dataManager, list)
                    }
                    CoroutineScope(Dispatchers.Main).launch {
                        logout(isShowLogoutMessage, isReloadApp)
                    }
                },
                {
                    CoroutineScope(Dispatchers.Main).launch {
                        logout(isShowLogoutMessage, isReloadApp)
                    }
                }
            )
        )
    }

    /**
     * The login-flow flag is cleared before either path. The sync-first path is taken only for a
     * student with a stored offline content count above zero.
     */
    open fun onLoginComplete(isShowLogoutMessage: Boolean, isReloadApp: Boolean) {
        ValmeraApplication.isLoginFlowActive = false
        // Offline content is synced first so it can be cleaned up before logging out
        if (dataManager.getOfflineContentCount() > 0L && isVisible()) {
            fetchContentThenSync(isShowLogoutMessage, isReloadApp)
        } else {
            logout(isShowLogoutMessage, isReloadApp)
        }
    }

    /**
     * Runs in a fixed order: optional logged-out message, chat user reset, session flag, topic
     * unsubscription, login mode set to logged out, then the clears. OpenDashboard is emitted
     * before the cache branch and the optional ReloadApp, and AppState reset and token deletion
     * come last.
     */
    private fun logout(isShowLogoutMessage: Boolean, isReloadApp: Boolean) {
        if (isShowLogoutMessage) {
            emitEvent(ViewEvent.ShowMessageDialog(getStringSafe(R.string.you_have_been_logged_out), null))
        }

        Freshchat.resetUser(application)
        ValmeraApplication.isUserSessionActive = false
        clearStaleUserDataTopics(getAppKey())

        dataManager.setLoginMode(AppConstants.LoginMode.MODE_LOGGED_OUT)

        // orgId picks the cache branch below and tutorId becomes the last logged-in id; both are
        // read here because the clears would erase them.
        val orgId = dataManager.getClearDataOnLogout()
        val tutorId = dataManager.getUserId()

        // These six values are read before clearUserPreferences and clearAllData and written back
        // through restoreDeviceData.
        val fcmToken = dataManager.getUserName()
        val instituteId = dataManager.getInstituteId()
        val studentId = dataManager.getStudentCode()
        val studentName = dataManager.getStudentName()
        val imageUrl = dataManager.getImageUrl()
        val userId = dataManager.getSavedUserId()

        dataManager.clearUserPreferences()
        dataManager.clearAllData()

        // Values that must survive the logout are written back
        dataManager.restoreDeviceData(fcmToken, studentId, instituteId, studentName, imageUrl, userId)

        emitEvent(ViewEvent.OpenDashboard())

        // When the flag is one, cached data is wiped now. Otherwise the user id is kept so
        // applyUserData can detect a different account at the next login and clear the cache then.
        if (CollectionUtils.isOne(orgId)) {
            dataManager.clearCachedData()
            emitEvent(ViewEvent.ClearAppData())
        } else {
            dataManager.setLastLoggedInUserId(tutorId)
        }

        if (isReloadApp) {
            emitEvent(ViewEvent.ReloadApp())
        }

        AppState.reset()
        // Runs the Firebase token deletion on its own thread so it does not block the main thread.
        TokenDeleteThread().start()
    }

    /**
     * A failed token task is ignored. authToken is the token that showToast received.
     */
    private fun onFcmTokenComplete(authToken: String?, task: Task<*>) {
        if (!task.isSuccessful()) return
        val fcmToken = task.getResult() as String?
        if (fcmToken != null) updatePushTopics(authToken, fcmToken)
    }

    /**
     * A null or empty FCM token does nothing. For a tutor with a premium plan and authToken "abc",
     * the role block subscribes tutors, abc_tutors, pro_tutors and abc_pro_tutors, plus wl_tutors
     * and wl_pro_tutors because "abc" is not "clp". The token is then given to the chat SDK and
     * registered with the backend. It is stored locally only when registration succeeds, and
     * registration errors are ignored.
     */
    fun updatePushTopics(authToken: String?, fcmToken: String?) {
        if (TextUtils.isEmpty(fcmToken)) return

        firebaseMessaging.unsubscribeFromTopic("${authToken}_unregistered_user")
        firebaseMessaging.unsubscribeFromTopic("unregistered_user")
        firebaseMessaging.subscribeToTopic(authToken)
        firebaseMessaging.subscribeToTopic("valmera_all")

        if (authToken != "clp") {
            firebaseMessaging.subscribeToTopic("wl_all")
        }

        // A user type other than TUTOR, STUDENT or PARENT gets only the general topics above.
        when (dataManager.getUserType()) {
            AppConstants.UserType2.TUTOR.value -> {
                firebaseMessaging.subscribeToTopic("tutors")
                firebaseMessaging.subscribeToTopic("${authToken}_tutors")
                if (isAdded()) {
                    firebaseMessaging.subscribeToTopic("pro_tutors")
                    firebaseMessaging.subscribeToTopic("${authToken}_pro_tutors")
                } else {
                    firebaseMessaging.subscribeToTopic("non_pro_tutors")
                    firebaseMessaging.subscribeToTopic("${authToken}_non_pro_tutors")
                }

                if (authToken != "clp") {
                    firebaseMessaging.subscribeToTopic("wl_tutors")
                    if (isAdded()) {
                        firebaseMessaging.subscribeToTopic("wl_pro_tutors")
                    } else {
                        firebaseMessaging.subscribeToTopic("wl_non_pro_tutors")
                    }
                }
            }
            AppConstants.UserType2.STUDENT.value -> {
                firebaseMessaging.subscribeToTopic("students")
                firebaseMessaging.subscribeToTopic("${authToken}_students")
                if (authToken != "clp") {
                    firebaseMessaging.subscribeToTopic("wl_students")
                }
            }
            AppConstants.UserType2.PARENT.value -> {
                firebaseMessaging.subscribeToTopic("parents")
                firebaseMessaging.subscribeToTopic("${authToken}_parents")
                if (authToken != "clp") {
                    firebaseMessaging.subscribeToTopic("wl_parents")
                }
            }
        }

        if (fcmToken != null) Freshchat.getInstance(application).setPushRegistrationToken(fcmToken)

        compositeDisposable.add(
            dataManager.registerDeviceToken(dataManager.getAccessToken(), buildPushTokenParams(fcmToken, true))
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    { dataManager.setFcmToken(fcmToken) },
                    { }
                )
        )
    }

    /**
     * Builds {"deviceType": "android", "deviceToken": ...}. deviceType is left out when
     * includeDeviceType is false, and a null token becomes a JSON null.
     */
    fun buildPushTokenParams(fcmToken: String?, includeDeviceType: Boolean): JsonObject {
        val jsonObjectBuilder = JsonObject()
        if (includeDeviceType) jsonObjectBuilder.addProperty("deviceType", "android")
        jsonObjectBuilder.addProperty("deviceToken", fcmToken)
        return jsonObjectBuilder
    }

    /**
     * Disposing stops in-flight requests, so their callbacks cannot update LiveData or emit events
     * after the view model is cleared.
     */
    public override fun onCleared() {
        super.onCleared()
        compositeDisposable.dispose()
    }

    fun trackEvent(param: JsonObject) {
    }

}
