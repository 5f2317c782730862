/*
 * The presenter calls a screen may make: attaching and detaching its view, retrying a call by
 * action name, and reading the signed-in user and permission requests.
 */
package d9

import android.os.Bundle
import co.valmera.app.data.model.base.UserBaseModel
import permissions.PermissionRequest2

/** What a screen sees of its presenter (ui.base.BasePresenter implements it). */
interface BasePresenter2<V : LoadingScreenView> {
    fun attachView(view: V)
    fun onDetach()
    fun retryApi(bundle: Bundle, action: String)
    fun isTutor(): Boolean
    fun getCurrentUser(): UserBaseModel
    fun getPermissionRequests(vararg permissions: String): Array<PermissionRequest2>
}
