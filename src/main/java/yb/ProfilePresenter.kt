/*
 * Drives the profile screen: loads its tabs, changes the photo, flips the active state and deletes
 * the user, each as a request with the stored token on io and results on ui. Progress dialogs,
 * toasts and errors go through the view cast to ScreenView and are skipped when it is not one,
 * while results go to the view's own callbacks. Errors become a message through
 * RetrofitException.from before being shown.
 */
package yb

import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import mvp.ScreenView
import schedulers.SchedulerProvider

/** A user's profile: its tabs, photo, active state and removal. */
class ProfilePresenter<V : ProfileView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /**
     * Null when no view is attached or the view is not a ScreenView, so those calls then do
     * nothing.
     */
    private val screen get() = mvpView as? ScreenView

    fun isUserLoggedIn() = isLoggedIn()

    fun getLoggedInUser() = getCurrentUser()

    /** Tutors manage their organisation's users and batches. */
    fun hasManagePermission() = isTutor()

    fun canManageBatches() = isTutor()

    fun fetchProfileTabs(userId: Int) {
        // The dialog is dismissed on both outcomes, before the view is told.
        screen?.showProgressDialog()
        compositeDisposable.add(
            dataManager.fetchProfileTabs(dataManager.getAccessToken(), userId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    screen?.dismissProgressDialog()
                    mvpView?.onTabsLoaded(it.data)
                }, {
                    screen?.dismissProgressDialog()
                    screen?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    /** Sets the user's photo to url; an empty url removes it. */
    fun updateProfileImage(url: String, userId: Int) {
        // The body is {"imageUrl": url}; no progress dialog is shown for this request.
        val body = JsonObject()
        body.addProperty("imageUrl", url)
        compositeDisposable.add(
            dataManager.updateProfileImage(dataManager.getAccessToken(), userId, body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    // The callback is chosen by the url sent, not by the answer: an empty url
                    // calls onProfileImageRemoved.
                    if (url.isEmpty()) mvpView?.onProfileImageRemoved() else mvpView?.onProfileImageUpdated(url)
                }, { screen?.onError(RetrofitException.from(it).getErrorMessage()) })
        )
    }

    /** Makes an active student inactive and an inactive one active. */
    fun toggleActiveStatus(studentId: Int, isActive: Int) {
        // Flips the 1/0 flag: 1 sends 0, and any other value, 0 included, sends 1.
        val active = if (isActive == 1) 0 else 1
        val body = JsonObject()
        body.addProperty("isActive", active)
        screen?.showProgressDialog()
        compositeDisposable.add(
            dataManager.setStudentActive(dataManager.getAccessToken(), studentId, body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    screen?.dismissProgressDialog()
                    screen?.showToast(it.message)
                    // The view gets the value sent, not one read from the answer.
                    mvpView?.setActive(active)
                }, {
                    screen?.dismissProgressDialog()
                    screen?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    fun deleteUser(userId: Int) {
        screen?.showProgressDialog()
        compositeDisposable.add(
            dataManager.deleteUser(dataManager.getAccessToken(), userId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    screen?.dismissProgressDialog()
                    // Shows the server's message, then closes the screen since the user no longer
                    // exists.
                    screen?.showToast(it.message)
                    mvpView?.closeScreen()
                }, {
                    screen?.dismissProgressDialog()
                    screen?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }
}
