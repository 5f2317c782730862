/*
 * The contract for view models: session and role queries, organisation lookups, screen actions,
 * and error handling with a token refresh. handleError and onTokenRefreshed work as a pair. A
 * failed call is named by its bundle and apiTag, and those same two values reach onTokenRefreshed
 * so the call can be replayed.
 */
package co.valmera.app.ui.base

import android.os.Bundle
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.network.retrofit.RetrofitException
import permissions.PermissionRequest2

/**
 * The session services BaseViewModel offers a screen's view model; a delegate set on it takes
 * over the retry after a token refresh for calls it does not know.
 */
interface BaseViewModelHelper {
    fun getOrganizationDetails(): OrganizationDetails?
    fun isFeatureEnabled(): Boolean
    fun onTokenRefreshed(bundle: Bundle?, apiTag: String?)
    /**
     * The bundle and tag default to null, so callers can pass only the exception.
     */
    fun handleError(exception: RetrofitException?, bundle: Bundle? = null, apiTag: String? = null)
    fun onNavigationSelected(instalmentId: Int?)
    fun endSession(zoomSessionId: Int?, type: Int?)
    fun showDialog(type: Int?, mandatory: String?, isQuantity: String?, courseId: String?, coursePrice: String?)
    fun showToast(token: String?)
    fun isGuest(): Boolean
    fun isPaidUser(): Boolean
    fun getUserModel(): UserBaseModel?
    fun getSelectedOrganization(): OrganizationDetails?
    fun getHelpVideos(): ArrayList<HelpVideoData>?
    fun isTeacher(): Boolean
    fun isSessionActive(): Boolean
    fun isSwipeEnabled(): Boolean
    fun setScreenOrientation(caretakerId: Int)
    fun isNetworkAvailable(): Boolean
    fun isVisible(): Boolean
    fun isAdded(): Boolean
    fun isAuthenticated(): Boolean
    fun isUpdateRequired(): Boolean
    fun getRole(): Int
    fun getOrgDetails(isLoginRequired: Boolean = false)
    fun setRefreshing(isLoginRequired: Boolean)
    /**
     * getMediaList and getFileTypes take the same arguments; only the return type differs, a List
     * against an Array.
     */
    fun getMediaList(vararg permissions: String): List<PermissionRequest2>
    fun getFileTypes(vararg permissions: String): Array<PermissionRequest2>
}
