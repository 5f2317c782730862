/*
 * Lets the ViewModel framework build EzCreditSchemesViewModel with its three dependencies.
 */
package ezcreditschemes

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** Builds the EMI schemes view model from the screen's data manager, subscriptions and schedulers. */
class EzCreditSchemesViewModelFactory(
    private val dataManager: DataManager,
    private val compositeDisposable: CompositeDisposable,
    private val schedulerProvider: SchedulerProvider
) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked: whatever modelClass is asked for, an EzCreditSchemesViewModel is
     * returned.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        EzCreditSchemesViewModel(dataManager, compositeDisposable, schedulerProvider) as T
}
