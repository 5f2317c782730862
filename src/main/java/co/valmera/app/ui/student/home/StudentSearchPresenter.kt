/*
 * Sends a student's search query to the server and passes the results, or an error message, to the
 * attached SearchView. The request runs on the io scheduler and reports on the ui scheduler. Its
 * subscription sits in the shared CompositeDisposable, so clearing that drops pending replies.
 */
package co.valmera.app.ui.student.home

import co.valmera.app.data.model.search.StudentSearchResponse
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import mvp.MvpView
import schedulers.SchedulerProvider

/** The student home's search: the query goes to the server and what it finds back to the home. */
class StudentSearchPresenter(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<StudentSearchPresenter.SearchView>(dataManager, schedulerProvider, compositeDisposable) {

    interface SearchView : MvpView {
        fun onSearchResults(query: String, results: ArrayList<StudentSearchResponse.Result>)
        fun onError(message: String?)
    }

    /**
     * Earlier requests are not cancelled, so each result carries the query it was made for. Null
     * data arrives as an empty list, and a detached view (null mvpView) gets nothing.
     */
    fun submitSearchQuery(query: String) {
        compositeDisposable.add(
            dataManager.searchStudentContent(dataManager.getAccessToken(), query)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ mvpView?.onSearchResults(query, it.data ?: ArrayList()) },
                    { mvpView?.onError(RetrofitException.from(it).getErrorMessage()) })
        )
    }
}
