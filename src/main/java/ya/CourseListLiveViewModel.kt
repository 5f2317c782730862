/*
 * Pages the live-class course list through one LiveData of Resource, which goes to loading and
 * then to success or error per request. Each success carries a pair: whether the request was an
 * initial fetch, so the screen can replace rather than append, and the page's data. The last page
 * fetched and the more-pages flag change only on success, so a failed page is asked for again with
 * the same number.
 */
package ya

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.model.liveClasses.courseList.CourseListModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import com.google.firebase.messaging.FirebaseMessaging
import data.DataManager
import errors.ApiError
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/**
 * The organisation's courses a live class can be for, a page at a time, narrowed by a search; the
 * ids already picked come first and ticked. Each answer says whether it starts the list anew.
 */
class CourseListLiveViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    /**
     * The Boolean is the isInitialFetch of the request that produced the data.
     */
    private val courseList = MutableLiveData<Resource<Pair<Boolean, CourseListModel?>>>()
    /**
     * Sent with every request until changed; setting it alone fetches nothing.
     */
    private var searchQuery: String? = null
    private var loading = false
    private var lastPage = 0
    private var morePages = false

    fun courseListData(): LiveData<Resource<Pair<Boolean, CourseListModel?>>> = courseList

    fun setSearchQuery(query: String?) {
        searchQuery = query
    }

    fun isLoading() = loading

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun hasMorePages() = morePages

    /** A fresh list (a new search, or the first load) starts at the page given; otherwise the next page follows. */
    fun fetchCourseList(isInitialFetch: Boolean, selectedIds: ArrayList<Int>, page: Int) {
        // e.g. after pages 1 and 2 loaded, a non-initial call asks for 3 whatever page says; an
        // initial call with page 1 restarts at 1 and later calls continue from there.
        val wanted = if (isInitialFetch || lastPage == 0) page else lastPage + 1
        loading = true
        courseList.value = Resource.loading()
        compositeDisposable.add(
            dataManager.fetchLiveCourses(dataManager.getAccessToken(), selectedIds.joinToString(","), searchQuery, wanted)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    lastPage = wanted
                    // A missing data object counts as no more pages.
                    morePages = response.data?.hasMore == true
                    courseList.value = Resource.success(Pair(isInitialFetch, response.data))
                }, {
                    loading = false
                    courseList.value = Resource.error(ApiError(RetrofitException.from(it)))
                })
        )
    }
}
