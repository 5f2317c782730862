/*
 * Sends the fee settings with extra query parameters to the server and shows a progress dialog
 * while it waits. The saved settings or an error message go back to TaxDetailsView.
 */
package fi

import co.valmera.app.data.model.payments.settings.FeeSettings
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** Saves the tutor's fee settings: billing details, tax rate, address and GST number. */
class TaxDetailsPresenter<V : TaxDetailsView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun updateFeeSettings(settings: FeeSettings, params: Map<String, String>) {
        // Shown before subscribing; both outcomes dismiss it before reporting.
        mvpView?.showProgressDialog()
        compositeDisposable.add(
            dataManager.updateFeeSettings(dataManager.getAccessToken(), params, settings)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    mvpView?.dismissProgressDialog()
                    // The view gets the settings the server returns, not the ones that were sent.
                    mvpView?.onSettingsUpdated(response.feeSettings)
                }, {
                    mvpView?.dismissProgressDialog()
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }
}
