/*
 * Fetches the EMI schemes when fetchSchemes is called and exposes them read-only as LiveData. The
 * request runs on io, posts on ui, and is kept in the injected CompositeDisposable. A failure is
 * only logged, so observers get no update rather than an error.
 */
package ezcreditschemes

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.model.payments.ezcredit.EzCreditScheme
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import mj.Logger
import schedulers.SchedulerProvider

/** Loads the EMI schemes on offer. */
class EzCreditSchemesViewModel(
    private val dataManager: DataManager,
    private val compositeDisposable: CompositeDisposable,
    private val schedulerProvider: SchedulerProvider
) : ViewModel() {
    private val schemes = MutableLiveData<ArrayList<EzCreditScheme>>()

    fun getSchemes(): LiveData<ArrayList<EzCreditScheme>> = schemes

    fun fetchSchemes() {
        compositeDisposable.add(
            dataManager.fetchEzCreditSchemes(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ schemes.value = it.schemes }, { Logger.w(it) })
        )
    }
}
