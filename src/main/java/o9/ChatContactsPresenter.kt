/*
 * Fetches the chat contacts behind a progress dialog, running on io and answering on ui; each call
 * makes a new request.
 */
package o9

import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** Loads the people the signed-in user can start a conversation with. */
class ChatContactsPresenter<V : ChatContactsView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun loadContacts() {
        mvpView?.showProgressDialog()
        compositeDisposable.add(
            dataManager.fetchChatContacts(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    // The dialog is dismissed on both paths before the view hears the result.
                    mvpView?.dismissProgressDialog()
                    // A response without data gives an empty list, so the view never gets null.
                    mvpView?.onContactsLoaded(it.data ?: ArrayList())
                }, {
                    mvpView?.dismissProgressDialog()
                    // Failures reach the view as the message RetrofitException.from builds from
                    // the throwable.
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }
}
