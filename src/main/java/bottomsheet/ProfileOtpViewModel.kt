/*
 * Talks to the server for the profile-change code in two steps. sendOtp stores the session id from
 * the reply, and verifyOtp sends it back with the typed code, the update type and any edited
 * values. Results reach the sheet through LiveData set on the UI scheduler, and every failure
 * becomes an error message instead.
 */
package bottomsheet

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.network.retrofit.RetrofitException
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** Sends a code to confirm a profile change, and checks it, applying the change, on the server. */
class ProfileOtpViewModel(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) : ViewModel() {
    private val sessionId = MutableLiveData<Long>()
    private val verified = MutableLiveData<Boolean>()
    private val error = MutableLiveData<String?>()

    fun getSessionId(): LiveData<Long> = sessionId
    fun getVerified(): LiveData<Boolean> = verified
    fun getError(): LiveData<String?> = error

    fun sendOtp(contact: String) {
        val body = JsonObject()
        body.addProperty("contact", contact)
        // The reply must hold data.sessionId as a number; the id is kept for verifyOtp.
        compositeDisposable.add(
            dataManager.sendProfileOtp(dataManager.getAccessToken(), body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ sessionId.value = it.getAsJsonObject("data").get("sessionId").asLong },
                    { error.value = RetrofitException.from(it).getErrorMessage() })
        )
    }

    /** Checks the code; with it the server moves the profile to the email or the bank details. */
    fun verifyOtp(contact: String, otp: String, updateType: String, email: String?, editedValues: HashMap<String, String>?) {
        val body = JsonObject()
        body.addProperty("contact", contact)
        // If no send has answered yet, the id goes as -1.
        body.addProperty("sessionId", sessionId.value ?: -1L)
        body.addProperty("otp", otp)
        body.addProperty("updateType", updateType)
        // A null email is kept in the body as a JSON null rather than left out.
        body.addProperty("email", email)
        // One string property per map entry; a null map leaves the editedValues key out.
        editedValues?.let { values ->
            body.add("editedValues", JsonObject().apply { values.forEach { (key, value) -> addProperty(key, value) } })
        }
        compositeDisposable.add(
            dataManager.verifyProfileOtp(dataManager.getAccessToken(), body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ verified.value = true }, { error.value = RetrofitException.from(it).getErrorMessage() })
        )
    }

    override fun onCleared() {
        // Dropping the pending calls here stops a late reply from setting LiveData for a finished
        // screen.
        compositeDisposable.clear()
    }
}
