/*
 * The presenter sends each page to onUsersLoaded and calls onRefresh after a deletion succeeds.
 */
package mvp

import co.valmera.app.data.model.user.DeleteUserApiModel

/** The registered-users screen. */
interface DeleteUsersView : ScreenView {
    fun onUsersLoaded(users: DeleteUserApiModel.DeleteUsersData?)
    fun onRefresh()
}
