/*
 * Pages the folders under a parent folder for the given courses, posting loading and then success
 * or error to one LiveData. page counts the pages loaded so far; each request asks for page + 1
 * and only a success advances it, so after a failure the same page is asked for again.
 */
package ya

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.model.liveClasses.FolderListResponse
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import com.google.firebase.messaging.FirebaseMessaging
import data.DataManager
import errors.ApiError
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/** One level of the courses' global folders under a parent, a page at a time, narrowed by a search term. */
class GlobalFolderViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    private val folders = MutableLiveData<Resource<FolderListResponse.FolderList>>()
    /**
     * Kept for the screen to read back; fetchFolders sends its own searchTerm argument, not this
     * field.
     */
    private var searchTerm: String? = null
    private var loading = false
    /**
     * Pages loaded since the last clearList; 0 means none, so the next request is for page 1.
     */
    private var page = 0
    private var morePages = false

    fun getFoldersLiveData(): LiveData<Resource<FolderListResponse.FolderList>> = folders

    fun getSearchTerm() = searchTerm

    fun setSearchTerm(term: String?) {
        searchTerm = term
    }

    fun isLoading() = loading

    fun hasMorePages() = morePages

    /** With clearList the first page is fetched again; otherwise the next one. */
    fun fetchFolders(clearList: Boolean, courseIds: ArrayList<Int>, parentFolderId: Int, searchTerm: String?) {
        // e.g. after three pages, clearList resets to 0 and asks for page 1; without it the
        // request is for page 4.
        if (clearList) page = 0
        loading = true
        folders.value = Resource.loading()
        compositeDisposable.add(
            dataManager.fetchGlobalFolders(dataManager.getAccessToken(), courseIds.joinToString(","), parentFolderId, searchTerm, page + 1)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    loading = false
                    page++
                    morePages = response.data?.hasMore == true
                    // Only this page's data is posted, so the observer decides whether to append
                    // or replace; loading is already false by then, so it may ask for the next
                    // page at once.
                    folders.value = Resource.success(response.data)
                }, {
                    loading = false
                    folders.value = Resource.error(ApiError(RetrofitException.from(it)))
                })
        )
    }
}
