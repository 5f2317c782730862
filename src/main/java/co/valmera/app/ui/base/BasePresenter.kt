package co.valmera.app.ui.base

import android.os.Bundle
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import com.google.gson.Gson
import config.AppConfig
import data.DataManager
import events.LogoutEvent
import io.reactivex.disposables.CompositeDisposable
import mvp.MvpView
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
    fun getRefreshTokenBody(): Map<String, Any?> =
        mapOf("refreshToken" to dataManager.getRefreshToken(), "orgId" to AppConfig.getOrgId().toInt())

    /** Refreshes the access token, then replays the failed call named by handlerTask. */
    open fun refreshToken(v: Bundle?, handlerTask: String?) {
        compositeDisposable.add(
            dataManager.refreshAuthToken(com.google.gson.Gson().toJsonTree(getRefreshTokenBody()).asJsonObject)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ model ->
                    dataManager.setAccessToken(model.authToken.token)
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
        if (isLoginRequired) ValmeraApplication.getInstance().getLogoutBus().send(LogoutEvent())
    }

    // ---- screen attachment and session (announcement preview) ----
    private var attachedView: V? = null

    open fun onAttach(view: V) {
        attachedView = view
    }

    open fun onDetach() {
        compositeDisposable.dispose()
        attachedView = null
    }

    fun getMvpView(): V? = attachedView

    fun isViewAttached() = attachedView != null

    fun isLoggedIn() = dataManager.getLoginMode() == AppConstants.LoginMode.MODE_LOGGED_IN.type

    fun getCurrentUser(): UserBaseModel = UserBaseModel().apply {
        setId(dataManager.getUserId())
        setName(dataManager.getUserName())
        setType(dataManager.getUserType())
    }

    /** The organisation saved at login; null when none is stored. */
    fun getOrganizationDetails(): OrganizationDetails? =
        dataManager.getOrgDetailsJson()?.takeIf { it.isNotEmpty() }?.let { Gson().fromJson(it, OrganizationDetails::class.java) }
}
