/*
 * Loads a course's faculties a page at a time and sends new or changed faculty lists to the
 * server, publishing each request's loading, success or error state through its own LiveData.
 * fetchFaculties asks for page + 1. On success it advances page and keeps morePages true only
 * while pages come back full. A refresh resets page to 0, so the next request is for page 1 with
 * the current searchQuery. The loading flag is cleared here only on error; after a success it
 * stays set until setLoading is called.
 */
package jd

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.data.model.videostore.overview.faculty.AllFacultiesModel
import co.valmera.app.data.model.videostore.overview.faculty.FacultyAddedResponseModel
import co.valmera.app.data.model.videostore.overview.faculty.UpdateFacultyModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonObject
import data.DataManager
import errors.ApiError
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/**
 * A course's faculties, a page at a time (a refresh starts again from the first page, with the
 * search query), and the faculties added to or removed from it.
 */
class FacultiesViewModel(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    /**
     * The Pair's first value is the refresh flag of the request that produced the page, so the
     * observer can tell whether to replace the list or append to it.
     */
    private val faculties = MutableLiveData<Resource<Pair<Boolean, AllFacultiesModel>>>()
    private val addFaculty = MutableLiveData<Resource<FacultyAddedResponseModel>>()
    private val updateFaculty = MutableLiveData<Resource<String>>()
    /**
     * Sent with every page request; setting it before a refresh makes page 1 use the new filter.
     */
    private var searchQuery: String? = null
    /**
     * Number of pages loaded so far; the request asks for page + 1, so 0 means the first page
     * comes next.
     */
    private var page = 0
    private var loading = false
    private var morePages = true

    fun getFacultiesLiveData(): LiveData<Resource<Pair<Boolean, AllFacultiesModel>>> = faculties
    fun getAddFacultyLiveData(): LiveData<Resource<FacultyAddedResponseModel>> = addFaculty
    fun getUpdateFacultyLiveData(): LiveData<Resource<String>> = updateFaculty

    fun setSearchQuery(query: String?) {
        searchQuery = query
    }

    fun isLoading() = loading

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun hasMorePages() = morePages

    /**
     * Example: after two pages, page is 2; a refresh sets it to 0, so page 1 is requested and page
     * becomes 1 on success.
     */
    fun fetchFaculties(refresh: Boolean, courseId: Int) {
        if (refresh) page = 0
        loading = true
        faculties.value = Resource.loading()
        compositeDisposable.add(
            dataManager.fetchCourseFaculties(dataManager.getAccessToken(), courseId, page + 1, searchQuery)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    // A response without data becomes an empty model, so morePages turns false and
                    // observers still receive a success.
                    val model = it.data ?: AllFacultiesModel()
                    // page advances only on success, so a failed request is retried for the same
                    // page. Example: 20 rows keep morePages true, while 7 rows or none mark the
                    // last page.
                    page++
                    morePages = (model.facultiesModel?.facultiesInfoList?.size ?: 0) >= PAGE_SIZE
                    faculties.value = Resource.success(Pair(refresh, model))
                }, {
                    loading = false
                    faculties.value = Resource.error(ApiError(RetrofitException.from(it)))
                })
        )
    }

    fun addFaculties(courseId: Int, contacts: ArrayList<ContactModel>) {
        // The contacts are serialised by Gson into a JSON array under the "contacts" key.
        val body = JsonObject().apply { add("contacts", Gson().toJsonTree(contacts)) }
        addFaculty.value = Resource.loading()
        compositeDisposable.add(
            dataManager.addCourseFaculties(dataManager.getAccessToken(), courseId, body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ addFaculty.value = Resource.success(it) },
                    { addFaculty.value = Resource.error(ApiError(RetrofitException.from(it))) })
        )
    }

    fun updateFaculties(courseId: Int, faculties: ArrayList<UpdateFacultyModel>) {
        // Same shape as addFaculties, under the "faculties" key; on success only the response's
        // message text is published.
        val body = JsonObject().apply { add("faculties", Gson().toJsonTree(faculties)) }
        updateFaculty.value = Resource.loading()
        compositeDisposable.add(
            dataManager.updateCourseFaculties(dataManager.getAccessToken(), courseId, body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ updateFaculty.value = Resource.success(it.message) },
                    { updateFaculty.value = Resource.error(ApiError(RetrofitException.from(it))) })
        )
    }

    companion object {
        /**
         * A page with at least this many rows is taken to mean more may follow.
         */
        const val PAGE_SIZE = 20
    }
}
