/*
 * setRecipientType fetches all notification recipients, not only those of the given type. It hands
 * them to the view together with the type, so the view picks the part to show.
 */
package recipients

import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** Loads the audiences for one type ("batch" or "course") of the audience details screen. */
class MvpPresenter<V : RecipientsView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun setRecipientType(type: String) {
        // Each call starts a new request. Answers to earlier calls still arrive, each with its own
        // type.
        compositeDisposable.add(
            dataManager.fetchNotificationRecipients(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ mvpView?.showRecipients(it, type) },
                    { mvpView?.onError(RetrofitException.from(it).getErrorMessage()) })
        )
    }
}
