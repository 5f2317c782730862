/*
 * Fetches the students of a batch for a test and gives the view the active count and the list. The
 * request runs on the io scheduler and reports back on the ui scheduler, with the progress dialog
 * open meanwhile.
 */
package assignstudents

import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** Loads a batch's active students for a test's student picker. */
class AssignTestPresenter<V : AssignTestView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun fetchStudentList(batchCode: String?, testId: Int?) {
        mvpView?.showProgressDialog()
        compositeDisposable.add(
            dataManager.fetchTestStudents(dataManager.getAccessToken(), batchCode, testId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    mvpView?.dismissProgressDialog()
                    // A response without data only closes the dialog; neither the count nor the
                    // list is updated.
                    response.data?.let {
                        mvpView?.setTotalStudents(it.activeCount)
                        mvpView?.showStudents(it.students)
                    }
                }, {
                    mvpView?.dismissProgressDialog()
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }
}
