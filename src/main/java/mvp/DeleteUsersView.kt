package mvp

import co.valmera.app.data.model.user.DeleteUserApiModel

/** The registered-users screen. */
interface DeleteUsersView : MvpPresenter {
    fun onUsersLoaded(users: DeleteUserApiModel.DeleteUsersData?)
    fun onRefresh()
}
