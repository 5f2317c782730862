/*
 * Loads blocked package names through the data manager into one Resource LiveData: loading first,
 * then success with the list or an error. The request runs on the io scheduler and answers on the
 * ui scheduler.
 */
package vmtest

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.ui.base.Resource
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** The view-model test screen's model: loads the organisation's blocked apps as sample data. */
class TestViewModel(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) : ViewModel() {

    val resource = MutableLiveData<Resource<List<String>>>()

    fun loadData() {
        resource.value = Resource.loading()
        compositeDisposable.add(
            dataManager.fetchBlockedPackages(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    { resource.value = Resource.success(it.data.blockedPackages) },
                    { resource.value = Resource.error(Error(it.message, it)) }
                )
        )
    }

    override fun onCleared() {
        // Disposing, unlike clearing, ends the composite for good: anything added to it later is
        // disposed at once.
        compositeDisposable.dispose()
    }
}
