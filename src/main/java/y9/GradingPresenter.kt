/*
 * Fetches the grade bands and sends edits back, each on the io scheduler with results on the ui
 * scheduler. Both report failures the same way: the server's message when the error is a
 * RetrofitException, otherwise null.
 */
package y9

import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** Reads and saves the grade bands on the server. */
class GradingPresenter<V : CustomGradingView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /**
     * An answer without data or grades shows nothing and reports no error either.
     */
    fun fetchGradingSettings() {
        compositeDisposable.add(
            dataManager.fetchGradingSettings(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    response.data?.grades?.let { mvpView?.showGradingSettings(it) }
                }, { error ->
                    mvpView?.onError((error as? RetrofitException)?.getErrorMessage())
                })
        )
    }

    /** Sends {"grades": {"A": {min, max}, ...}}; the screen closes once it is saved. */
    fun updateGradingSettings(payload: JsonObject) {
        compositeDisposable.add(
            dataManager.updateGradingSettings(dataManager.getAccessToken(), payload)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    // The answer body is ignored; any success closes the screen, while a failure
                    // leaves it open and reports the error.
                    mvpView?.navigateBack()
                }, { error ->
                    mvpView?.onError((error as? RetrofitException)?.getErrorMessage())
                })
        )
    }
}
