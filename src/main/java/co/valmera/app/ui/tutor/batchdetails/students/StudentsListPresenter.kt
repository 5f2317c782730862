/*
 * Loads a batch's students through the data manager on the io scheduler and hands the result to
 * the view on the ui scheduler. The search query is stored first by setSearchQuery and read on
 * each later loadStudents call, so a new query only takes effect on the next load. The other
 * methods answer role and ownership checks from the stored user data.
 */
package co.valmera.app.ui.tutor.batchdetails.students

import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import utils.AppConstants

/** Loads one of a batch's student lists, active or inactive, filtered by the search query. */
class StudentsListPresenter(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<StudentsListView>(dataManager, schedulerProvider, compositeDisposable) {
    /**
     * Results and errors go to this field, which the owner must set; while it is null they are
     * dropped.
     */
    var view: StudentsListView? = null
    private var searchQuery: String? = null

    fun setSearchQuery(query: String?) {
        searchQuery = query
    }

    /**
     * active is sent as 1 or 0, and reset is passed through unchanged to onStudentsLoaded. A
     * response with null data calls nothing on the view.
     */
    fun loadStudents(batchCode: String?, active: Boolean, reset: Boolean) {
        compositeDisposable.add(
            dataManager.fetchBatchStudents(dataManager.getAccessToken(), batchCode, if (active) 1 else 0, searchQuery)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response -> response.data?.let { view?.onStudentsLoaded(it, reset) } },
                    { view?.onStudentsError(RetrofitException.from(it).getErrorMessage()) })
        )
    }

    override fun getHelpVideos(): ArrayList<HelpVideoData>? = dataManager.getHelpVideos()

    /**
     * True only when the stored user type equals the TUTOR value.
     */
    fun isAuthenticated() = dataManager.getUserType() == AppConstants.UserType2.TUTOR.value

    fun isOwner(ownerId: Int) = ownerId == dataManager.getUserId()
}
