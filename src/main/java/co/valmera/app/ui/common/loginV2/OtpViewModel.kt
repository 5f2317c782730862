/*
 * Sends OTP requests and publishes every result on one shared LiveData. The page therefore
 * observes getGenerateOtpResponse once and sees loading, then success or error, for each request.
 * generateOtp and regenerateOtp differ only in the retry flag they set and in the resend count
 * they send. request reads appHash at the moment it builds the body, so setAppHash must come
 * before a request for the hash to be included.
 */
package co.valmera.app.ui.common.loginV2

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.model.login_signup_otp.GenerateOtpResponse
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonObject
import data.DataManager
import errors.ApiError
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/** The OTP page's model: asks the server to send a code (again) to a contact. */
class OtpViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    /**
     * One stream serves all requests, so a later result overwrites an earlier one. If two requests
     * are in flight, whichever answers last is the value that remains.
     */
    private val generateOtpResponse = MutableLiveData<Resource<GenerateOtpResponse>>()
    private var appHash: String? = null
    /**
     * Set before the request goes out, so isRetryFlow, read when an answer arrives, tells which
     * kind of call produced it, provided calls do not overlap.
     */
    private var retryFlow = false

    fun getDataManager() = dataManager

    fun getGenerateOtpResponse(): LiveData<Resource<GenerateOtpResponse>> = generateOtpResponse

    fun setAppHash(hash: String?) {
        appHash = hash
    }

    /** Whether the last request was a resend. */
    fun isRetryFlow() = retryFlow

    fun generateOtp(contact: String, orgId: Int, otpMode: Int, voice: Boolean, eventType: String, countryIso: String) {
        retryFlow = false
        // A first request always sends a resend count of 0; regenerateOtp passes the caller's
        // count instead.
        request(contact, orgId, otpMode, voice, eventType, 0, countryIso)
    }

    fun regenerateOtp(contact: String, orgId: Int, otpMode: Int, voice: Boolean, eventType: String?, resendAttempts: Int, countryIso: String) {
        retryFlow = true
        request(contact, orgId, otpMode, voice, eventType, resendAttempts, countryIso)
    }

    private fun request(contact: String, orgId: Int, otpMode: Int, voice: Boolean, eventType: String?, resendAttempts: Int, countryIso: String) {
        // Set synchronously, so the page can show progress before the network call is even
        // subscribed.
        generateOtpResponse.value = Resource.loading()
        val body = JsonObject().apply {
            addProperty("contact", contact)
            addProperty("orgId", orgId)
            addProperty("otpMode", otpMode)
            addProperty("voice", voice)
            // Gson's addProperty writes a null string as JSON null, so a null eventType or appHash
            // still appears in the body.
            addProperty("eventType", eventType)
            addProperty("resendAttempts", resendAttempts)
            addProperty("countryIso", countryIso)
            // Uses the value setAppHash stored last, or null if it was never called.
            addProperty("appHash", appHash)
        }
        compositeDisposable.add(
            dataManager.generateOtp(body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    { generateOtpResponse.value = Resource.success(it) },
                    { generateOtpResponse.value = Resource.error(ApiError(RetrofitException.from(it))) }
                )
        )
    }
}
