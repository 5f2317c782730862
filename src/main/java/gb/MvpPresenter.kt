/*
 * Fetches the landing screens with the stored access token on the io scheduler and delivers them
 * on the ui scheduler. A progress dialog covers the call and is closed on success and on failure
 * alike. Errors reach the view as the message RetrofitException.from builds.
 */
package gb

import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** Loads the screens a notification can open. */
class MvpPresenter<V : MvpView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun getLandingScreens() {
        mvpView?.showProgressDialog()
        // The subscription goes into the compositeDisposable handed to the base presenter.
        compositeDisposable.add(
            dataManager.fetchLandingScreens(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.dismissProgressDialog()
                    mvpView?.showLandingScreens(it)
                }, {
                    mvpView?.dismissProgressDialog()
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }
}
