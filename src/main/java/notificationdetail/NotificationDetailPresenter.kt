/*
 * Deletes one notification by id on the io scheduler and reports on the ui scheduler.
 */
package notificationdetail

import co.valmera.app.ui.base.BasePresenter
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** Deletes a sent or scheduled notification. */
class NotificationDetailPresenter<V : NotificationDetailView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun deleteNotification(id: String) {
        // The progress dialog goes up first and is dismissed on both paths before onDeleteSuccess
        // or onDeleteError is called.
        mvpView?.showProgressDialog()
        compositeDisposable.add(
            dataManager.deleteNotification(dataManager.getAccessToken(), id)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.dismissProgressDialog()
                    mvpView?.onDeleteSuccess()
                }, {
                    mvpView?.dismissProgressDialog()
                    // The error is dropped; the view only learns that the deletion failed.
                    mvpView?.onDeleteError()
                })
        )
    }
}
