/*
 * Builds the sign-up body from the form values and posts it, and the answer decides the next
 * screen. A user with a token is a finished sign-up: the tokens and user data are stored, the
 * session is flagged active and OPEN_HOME is posted. Any other answer posts OPEN_OTP, and a
 * failure posts an ApiError, all to the one signUpLiveData.
 */
package ub

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonObject
import com.truecaller.android.sdk.TrueProfile
import data.DataManager
import errors.ApiError
import io.reactivex.disposables.CompositeDisposable
import jc.ViewUtils
import schedulers.SchedulerProvider
import utils.AppConstants
import javax.inject.Inject

/** The sign-up screen's model: creates the user on the server and stores the new session. */
class SignUpViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    /**
     * Carries the next screen to open rather than the user, since the user data is already stored
     * here before success is posted.
     */
    private val signUpLiveData = MutableLiveData<Resource<SignUpAction>>()

    fun getSignUpLiveData(): LiveData<Resource<SignUpAction>> = signUpLiveData

    fun getDataManager() = dataManager

    fun isValidEmail(email: String) = ViewUtils.isValidEmail(email)

    /**
     * Compares the stored user type with UserType2, where STUDENT is 1, so only a stored 1 returns
     * true.
     */
    fun isStudent() = dataManager.getUserType() == AppConstants.UserType2.STUDENT.value

    /** A parent goes through the landing, which opens their home; a tutor goes straight home. */
    fun shouldOpenLoginLanding() = dataManager.getUserType() != AppConstants.UserType2.TUTOR.value

    /** App events go to analytics only; nothing is kept here. */
    fun logEvent(eventId: Int, batchId: Long?, testId: Long?, courseId: Long?, extra: String?) = Unit

    fun signUp(type: Int, name: String, dialCode: String, mobile: String, email: String, otpToken: String,
               sessionId: Long, trueProfile: TrueProfile?, whatsappId: String?, loginType: Int) {
        // Loading is posted first, on the calling thread, before the body is built and the request
        // starts.
        signUpLiveData.value = Resource.loading()
        val body = JsonObject().apply {
            addProperty("type", type)
            addProperty("name", name)
            addProperty("countryCode", dialCode)
            addProperty("mobile", mobile)
            addProperty("email", email)
            addProperty("otpToken", otpToken)
            addProperty("sessionId", sessionId)
            // A null whatsappId goes out as a JSON null rather than being left out.
            addProperty("whatsappId", whatsappId)
            addProperty("loginType", loginType)
            // The organisation id is read from the base model at call time.
            addProperty("orgId", getOrgId())
        }
        compositeDisposable.add(
            dataManager.signUp(body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    { response ->
                        val user = response.data
                        // Only a non-null token counts as signed in; a response with no data or no
                        // token sends the user to OTP verification instead.
                        if (user?.token != null) {
                            // Tokens and user data are stored and the session flag is set before
                            // OPEN_HOME is posted, so observers find the session already in place.
                            saveAuthTokens(user)
                            applyUserData(user)
                            ValmeraApplication.isUserSessionActive = true
                            signUpLiveData.value = Resource.success(SignUpAction.OPEN_HOME)
                        } else {
                            signUpLiveData.value = Resource.success(SignUpAction.OPEN_OTP)
                        }
                    },
                    { signUpLiveData.value = Resource.error(ApiError(RetrofitException.from(it))) }
                )
        )
    }
}
