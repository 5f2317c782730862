/*
 * Loads the fee-structure templates with the given query parameters and deletes one by id,
 * reporting back to the view. Both requests run on the io scheduler and return on the ui one. A
 * load shows and dismisses a progress dialog and reports failure through onLoadError with no
 * message. A delete shows no progress and reports failure with the server's error message.
 */
package ei

import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** Lists the tutor's fee-structure templates and deletes one. */
class MvpPresenter<V : StructuresSettingsView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun fetchStructures(params: Map<String, String>) {
        mvpView?.showProgressDialog()
        compositeDisposable.add(
            dataManager.fetchFeeStructures(dataManager.getAccessToken(), params)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.dismissProgressDialog()
                    mvpView?.onStructuresLoaded(it)
                }, {
                    mvpView?.dismissProgressDialog()
                    mvpView?.onLoadError()
                })
        )
    }

    /** Calls back with the deleted template's id, which the list removes. */
    fun deleteStructure(id: Int, params: Map<String, String>) {
        compositeDisposable.add(
            dataManager.deleteFeeStructure(dataManager.getAccessToken(), id, params)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    // The id passed in is the one handed back, whatever the response holds.
                    mvpView?.onStructureDeleted(id)
                }, {
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }
}
