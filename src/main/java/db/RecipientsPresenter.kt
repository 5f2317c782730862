/*
 * Fetches the notification audiences with the stored access token on the io scheduler and hands
 * the result, or an error message built by RetrofitException, to the view on the ui scheduler.
 */
package db

import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** Loads the audiences of the notification audience picker. */
class RecipientsPresenter<V : RecipientsView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun fetchNotificationRecipients() {
        // Kept in the composite so that clearing it cancels a fetch still running; a null mvpView
        // drops the result.
        compositeDisposable.add(
            dataManager.fetchNotificationRecipients(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ mvpView?.showRecipients(it) },
                    { mvpView?.onError(RetrofitException.from(it).getErrorMessage()) })
        )
    }
}
