/*
 * Holds app-wide session state in one process-wide object. User data, organisation data and their
 * error flags are LiveData for screens to observe. The home's bottom tabs are a plain field.
 * Setters post values, so they can be called from any thread, and reset returns everything to
 * empty.
 */
package appstate

import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.model.login_signup_otp.AllUserData
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse
import co.valmera.app.data.model.tabs.BottomTabsResponse

/** The last synced user and organisation, and whether their syncs failed. */
object AppState {
    val userData = MutableLiveData<AllUserData?>()
    val orgDetails = MutableLiveData<OrgDetailsResponse?>()
    private val userDetailsError = MutableLiveData(false)
    private val orgDetailsError = MutableLiveData(false)
    private var bottomTabsResponse: BottomTabsResponse? = null

    /**
     * postValue delivers later on the main thread, so a read of value right after this call may
     * still see the old data.
     */
    fun setUserData(data: AllUserData?) = userData.postValue(data)

    fun setOrgDetails(details: OrgDetailsResponse?) = orgDetails.postValue(details)

    fun getUserDetailsError() = userDetailsError

    fun getOrgDetailsError() = orgDetailsError

    /** The home's tabs as last fetched; a home shows these instead of asking again. */
    fun getBottomTabsResponse() = bottomTabsResponse

    fun setBottomTabsResponse(response: BottomTabsResponse?) {
        bottomTabsResponse = response
    }

    fun reset() {
        bottomTabsResponse = null
        userData.postValue(null)
        orgDetails.postValue(null)
        userDetailsError.postValue(false)
        orgDetailsError.postValue(false)
    }
}
