/*
 * Gives every presenter the same lifecycle and session handling. onAttach stores the view;
 * onDetach clears the shared CompositeDisposable and then the view. Failed calls go through
 * handleError. An expired token starts refreshToken, which saves the new token and passes the
 * bundle and tag to onTokenRefreshed, so a subclass can replay the call. A failed refresh calls
 * setRefreshing(true), which sends a logout event. The other helpers read session values from the
 * data manager.
 */
package co.valmera.app.ui.base

import android.os.Bundle
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import com.google.gson.Gson
import config.AppConfig
import data.DataManager
import events.LogoutEvent
import io.reactivex.disposables.CompositeDisposable
import mvp.MvpView
import permissions.PermissionRequest2
import schedulers.SchedulerProvider
import utils.AppConstants

/**
 * Base of the screens' presenters: the data manager, schedulers and subscriptions, and the
 * session's token refresh. A refresh that fails logs the user out.
 */
open class BasePresenter<V : MvpView>(
    val dataManager: DataManager,
    val schedulerProvider: SchedulerProvider,
    val compositeDisposable: CompositeDisposable
) {
    /** The screen this presenter talks to, from onAttach until onDetach. */
    var mvpView: V? = null
        /**
         * Only onAttach and onDetach change it, so subclasses can read it but never set it.
         */
        private set

    open fun onAttach(view: V) {
        mvpView = view
    }

    /** Drops the screen and every call still running for it. */
    open fun onDetach() {
        // Disposing before dropping the view stops pending results from running their callbacks
        // once the screen is gone.
        compositeDisposable.clear()
        mvpView = null
    }

    /**
     * attachView and detachView only forward, so overriding onAttach or onDetach covers both ways
     * in.
     */
    fun attachView(view: V) = onAttach(view)

    fun detachView() = onDetach()

    fun isTutor() = dataManager.getUserType() == AppConstants.UserType2.TUTOR.value

    /** The signed-in user as the session holds them. */
    fun getCurrentUser() = UserBaseModel().apply {
        id = dataManager.getUserId()
        name = dataManager.getUserName()
        type = dataManager.getUserType()
    }

    fun getRefreshTokenBody(): Map<String, Any?> =
        mapOf("refreshToken" to dataManager.getRefreshToken(), "orgId" to AppConfig.getOrgId().toInt())

    /** Refreshes the access token, then replays the failed call named by handlerTask. */
    open fun refreshToken(v: Bundle?, handlerTask: String?) {
        // The refresh is added to compositeDisposable, so a detach while it runs cancels it, and
        // no replay happens.
        compositeDisposable.add(
            dataManager.refreshAuthToken(com.google.gson.Gson().toJsonTree(getRefreshTokenBody()).asJsonObject)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ model ->
                    dataManager.setAccessToken(model.authToken.token)
                    // The token and its expiry are saved before onTokenRefreshed runs, so the
                    // replayed call finds the new token already stored.
                    dataManager.setTokenExpiryTime(model.authToken.tokenExpiryTime)
                    onTokenRefreshed(v, handlerTask)
                }, { setRefreshing(true) })
        )
    }

    /** Replays the call a token refresh interrupted; presenters override it for their calls. */
    open fun onTokenRefreshed(v: Bundle?, handlerTask: String?) {
    }

    /** With true the session has ended: every screen hears it on the logout bus. */
    open fun setRefreshing(isLoginRequired: Boolean) {
        // With false nothing happens here. Subclasses can override this to react.
        if (isLoginRequired) ValmeraApplication.getInstance().getLogoutBus().send(LogoutEvent())
    }

    fun isViewAttached() = mvpView != null

    fun isLoggedIn() = dataManager.getLoginMode() == AppConstants.LoginMode.MODE_LOGGED_IN.type

    /** The organisation saved at login; null when none is stored. */
    fun getOrganizationDetails(): OrganizationDetails? =
        dataManager.getOrgDetailsJson()?.takeIf { it.isNotEmpty() }?.let { Gson().fromJson(it, OrganizationDetails::class.java) }

    // ---- profiles ----
    /** The permissions a screen asks for, as the permission requests know them. */
    fun getPermissionRequests(vararg permissions: String): Array<PermissionRequest2> =
        permissions.mapNotNull { PermissionRequest2.of(it) }.toTypedArray()

    // ---- fee management ----
    /** The query naming whose fees are managed: the tutor viewed as, or nothing for one's own. */
    fun getRequestParam(): HashMap<String, String> = HashMap<String, String>().apply {
        // -1 means no tutor is being viewed as, and the map stays empty. A stored id of 42 gives
        // tutorId=42.
        dataManager.getCaretakerTutorId().takeIf { it != -1 }?.let { put("tutorId", it.toString()) }
    }
    // ---- broadcasts, categories, feedback and notifications ----
    /** The help videos the organisation has, kept from its details. */
    open fun getHelpVideos(): ArrayList<HelpVideoData>? = dataManager.getHelpVideos()

    /** Whether the organisation's notification panel (sent and scheduled notifications) is on. */
    fun canSendNotifications() = dataManager.getIsNotificationPanel() == AppConstants.FlagValue.YES.value

    fun getCreateNotificationFlag() = dataManager.getCreateNotificationFlag()
    // ---- chat window ----
    /** A failed call: an expired session is refreshed (then onTokenRefreshed replays it); anything else is shown to the screen. */
    open fun handleError(e: co.valmera.app.data.network.retrofit.RetrofitException, bundle: Bundle?, apiTag: String?) {
        // Both conditions must hold. A 401 for any other reason goes to the screen as an error. A
        // view that is not a LoadingScreenView hears nothing.
        if (e.getCode() == 401 && e.isTokenExpired()) refreshToken(bundle, apiTag)
        else (mvpView as? d9.LoadingScreenView)?.onError(e.getErrorMessage())
    }
}
