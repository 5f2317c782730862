/*
 * Fetches the coin-earning info with the stored access token on the io scheduler and hands it to
 * the attached view on the ui scheduler.
 */
package x9

import co.valmera.app.ui.base.BasePresenter
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** Loads how coins are earned from the server. */
class Presenter<V : CreditInfoView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /**
     * The subscription joins compositeDisposable so clearing it drops a pending answer; a null
     * data is passed on unchanged.
     */
    fun fetchCreditInfo() {
        compositeDisposable.add(
            dataManager.fetchCreditInfo(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response -> mvpView?.showCreditInfo(response.data) }, { mvpView?.showLoadError() })
        )
    }
}
