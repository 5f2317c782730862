package appstate

import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.model.login_signup_otp.AllUserData
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse

/** The last synced user and organisation, and whether their syncs failed. */
object AppState {
    val userData = MutableLiveData<AllUserData?>()
    val orgDetails = MutableLiveData<OrgDetailsResponse?>()
    private val userDetailsError = MutableLiveData(false)
    private val orgDetailsError = MutableLiveData(false)

    fun setUserData(data: AllUserData?) = userData.postValue(data)

    fun setOrgDetails(details: OrgDetailsResponse?) = orgDetails.postValue(details)

    fun getUserDetailsError() = userDetailsError

    fun getOrgDetailsError() = orgDetailsError

    fun reset() {
        userData.postValue(null)
        orgDetails.postValue(null)
        userDetailsError.postValue(false)
        orgDetailsError.postValue(false)
    }
}
