/*
 * Registered-users presenter with a single page cursor: skip, hasMore and loading describe the
 * list currently shown, and query is kept between calls. When the filter or the search changes,
 * set the query with searchUsers and call resetPagination before loadUsers; otherwise the next
 * page continues from the old offset. Deletion sends all ids in one request and then asks the view
 * to refresh.
 */
package mvp

import co.valmera.app.R
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import utils.AppConstants

/** The organisation's registered users a page at a time, by type and search, and their deletion. */
class Presenter<V : DeleteUsersView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {
    private var loading = false
    private var hasMore = true
    private var skip = 0
    private var query: String? = null

    fun isLoading() = loading

    fun hasMorePages() = hasMore

    /**
     * Does not touch loading or query.
     */
    fun resetPagination() {
        skip = 0
        hasMore = true
    }

    /**
     * Only stores the text; the next loadUsers sends it.
     */
    fun searchUsers(query: String?) {
        this.query = query
    }

    fun getParentLoginConfig() = dataManager.getOrgSettingsResponse()?.data

    /** Loads the next page; the filter is the name shown for it (all users, students, parents). */
    fun loadUsers(filter: String?) {
        // With no view there is no Context to read the tab names with, so nothing loads.
        val context = mvpView?.getAppContext() ?: return
        // Any other name, including the all-users tab, sends a null type.
        val type = when (filter) {
            context.getString(R.string.view_pager_batch_details_students) -> AppConstants.UserType2.STUDENT.value
            context.getString(R.string.parents_caps) -> AppConstants.UserType2.PARENT.value
            else -> null
        }
        loading = true
        compositeDisposable.add(
            dataManager.fetchRegisteredUsers(dataManager.getAccessToken(), type, query, skip, PAGE_SIZE)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    loading = false
                    val users = response.data?.users ?: ArrayList()
                    skip += users.size
                    // A page of 20 users moves skip by 20 and keeps hasMore; a page of 12 moves it
                    // by 12 and ends paging.
                    hasMore = users.size == PAGE_SIZE
                    mvpView?.onUsersLoaded(response.data)
                }, {
                    loading = false
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    fun deleteUsers(userIds: ArrayList<Int>) {
        mvpView?.showProgressDialog()
        // The body is {"userIds": [...]} with every id, so one call deletes them all.
        val body = JsonObject().apply { add("userIds", JsonArray().apply { userIds.forEach { add(it) } }) }
        compositeDisposable.add(
            dataManager.deleteRegisteredUsers(dataManager.getAccessToken(), body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.dismissProgressDialog()
                    mvpView?.onRefresh()
                }, {
                    mvpView?.dismissProgressDialog()
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
