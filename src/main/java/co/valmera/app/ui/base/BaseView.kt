/*
 * Declares what a screen exposes to its presenter. This covers queries about the current user,
 * role and organization, plus token-refresh, retry and error callbacks, analytics logging,
 * permission requests and refresh state. The interface declares only signatures and defaults.
 */
package co.valmera.app.ui.base

import android.os.Bundle
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.network.retrofit.RetrofitException
import permissions.PermissionRequest2
import remoteconfig.RemoteConfigSetup

interface BaseView {
    fun getOrganizationDetails(): OrganizationDetails?
    fun getUserId(): Int
    fun isStudent(): Boolean
    fun getUserName(): String?
    fun getOrgId(): Int
    /**
     * AuthTokenPresenter.refreshToken passes its own bundle and tag straight through here. A
     * screen can use that pair to tell which request to resume.
     */
    fun onTokenRefreshed(bundle: Bundle?, apiTag: String?)
    fun getCachedOrganizationDetails(): OrganizationDetails?
    fun getUserType(): Int
    fun sendLiveClassEvent(
        orgId: Int?,
        userId: Int?,
        sessionId: Int?,
        courseId: Int?,
        batchId: Int?,
        stackType: Int?,
        eventName: String?,
        source: String?
    )
    fun isTutor(): Boolean
    fun isParent(): Boolean
    fun isGuest(): Boolean
    fun getStudentId(): Int
    fun getCurrentUser(): UserBaseModel?
    fun getFontScale(): Float
    fun setUserLoggedIn(loggedIn: Boolean)
    /**
     * When called without an argument, forceRefresh is false.
     */
    fun getOrgDetails(forceRefresh: Boolean = false)
    fun isOrgDiy(): Boolean
    fun isCoOwner(): Boolean
    fun getPermissionRequestList(vararg permissions: String): List<PermissionRequest2>
    /**
     * When stackType is omitted, it defaults to the stack type of the ZOOM_SDK entry in
     * RemoteConfigSetup.SdkType.
     */
    fun endSession(sessionId: Int?, stackType: Int? = RemoteConfigSetup.SdkType.ZOOM_SDK.stackType)
    fun getHelpVideos(): ArrayList<HelpVideoData>?
    fun logScreenEvent(id: Int?, screen: String?, action: String?, label: String?, source: String?)
    fun setRefreshing(isRefreshing: Boolean)
    fun setSelectedOrgId(orgId: Int?)
    fun setSelectedTab(tab: String?)
    /**
     * Both bundle and apiTag default to null, so callers may pass only the exception.
     */
    fun handleError(e: RetrofitException?, bundle: Bundle? = null, apiTag: String? = null)
    /**
     * This takes the same vararg input as getPermissionRequestList but returns an array instead of
     * a list.
     */
    fun getPermissionRequests(vararg permissions: String): Array<PermissionRequest2>
    fun isSuperAdmin(): Boolean
    fun isManager(): Boolean
    fun isAdmin(): Boolean
    fun getParentId(): Int
    /**
     * It takes the same bundle and tag pair as onTokenRefreshed.
     */
    fun retryRequest(bundle: Bundle?, apiTag: String?)
    fun isUserLoggedIn(): Boolean
    fun getAccessToken(): String?
    fun isInternationalUser(): Boolean
    fun isPremiumUser(): Boolean
    fun updateUserType(type: Int)
}
