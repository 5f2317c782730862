/*
 * Wraps two server calls. Each returns a new LiveData that starts as loading and becomes success
 * or error on the UI scheduler, after the request has run on the IO scheduler. The subscriptions
 * are added to the inherited compositeDisposable, so disposing that cancels them. fetchOrgSettings
 * caches the fetched settings in dataManager, where getSavedOrgSettings reads them. verifyOtp
 * stores the session before it publishes success, so observers of its result can rely on the
 * stored tokens.
 */
package co.valmera.app.ui.common.loginV2

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.login_signup_otp.VerifyOtpResponse
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonObject
import data.DataManager
import errors.ApiError
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import utils.AppConstants
import javax.inject.Inject

/**
 * The login sheet's model: the organisation's login settings, and the OTP check that signs the
 * user in and stores the session.
 */
class LoginViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    /** Whether the sheet is waiting for the server. */
    class Loader {
        /**
         * A plain mutable flag without change notification; readers only ever see its current
         * value.
         */
        var isLoading = false
    }

    /**
     * Exposes the same DataManager the model uses, so callers read and write the same stored
     * state.
     */
    val preferences: DataManager get() = dataManager
    val loader = Loader()

    fun isGuestUser() = dataManager.getUserType() == AppConstants.UserType2.GUEST.value

    fun isSignUpClicked() = dataManager.isSignUpClicked()

    fun setSignUpClicked(clicked: Boolean) = dataManager.setSignUpClicked(clicked)

    fun getSavedOrgSettings(): OrgSettingsResponse? = dataManager.getOrgSettingsResponse()

    fun fetchOrgSettings(deviceId: String?, timeZone: String?): LiveData<Resource<OrgSettingsResponse>> {
        // Every call makes its own LiveData, so two calls give two independent requests and two
        // separate results.
        val result = MutableLiveData<Resource<OrgSettingsResponse>>(Resource.loading())
        compositeDisposable.add(
            dataManager.fetchOrgSettings(deviceId, timeZone)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    {
                        // Cached before success is posted, so a getSavedOrgSettings call made from
                        // an observer of this result already sees the new settings.
                        dataManager.setOrgSettingsResponse(it)
                        result.value = Resource.success(it)
                    },
                    { result.value = Resource.error(ApiError(RetrofitException.from(it))) }
                )
        )
        return result
    }

    /**
     * Checks the OTP. A known user is signed in: the tokens and the user are stored before the
     * answer is handed on.
     */
    fun verifyOtp(contact: String, otp: String, sessionId: Long, otpMode: Int): LiveData<Resource<VerifyOtpResponse>> {
        val result = MutableLiveData<Resource<VerifyOtpResponse>>(Resource.loading())
        val body = JsonObject().apply {
            addProperty("contact", contact)
            addProperty("otp", otp)
            addProperty("sessionId", sessionId)
            addProperty("otpMode", otpMode)
            // The organisation id comes from the base model's getOrgId, not from the caller.
            addProperty("orgId", getOrgId())
        }
        compositeDisposable.add(
            dataManager.verifyOtp(body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    { response ->
                        response.data?.takeIf { it.token != null }?.let {
                            // Only an answer whose data carries a token counts as a sign-in.
                            // Without one, for example for a contact with no account, nothing is
                            // stored, yet the response is still posted as success.
                            saveAuthTokens(it)
                            applyUserData(it)
                            ValmeraApplication.isUserSessionActive = true
                        }
                        // Posted after the session is stored, which lets OtpSubmitPresenter go
                        // straight to the landing when it sees a token.
                        result.value = Resource.success(response)
                    },
                    { result.value = Resource.error(ApiError(RetrofitException.from(it))) }
                )
        )
        return result
    }
}
