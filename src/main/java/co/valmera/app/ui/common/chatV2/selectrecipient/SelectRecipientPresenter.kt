/*
 * Wraps data-manager requests for the recipient picker, each run on the io scheduler with its
 * answer delivered on the UI scheduler to the attached view. Two independent paging cursors are
 * kept: usersSkip and moreUsers for the user list, and filtersSkip and moreFilters for the batch
 * or course list. Each cursor is reset by its first or refresh call and advanced by the size of
 * every page received. searchInProgress and filtersLoading are raised while a request is out and
 * lowered on success or failure, so the view can tell a load is pending. All subscriptions go into
 * the shared composite disposable.
 */
package co.valmera.app.ui.common.chatV2.selectrecipient

import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.filters.FiltersData
import co.valmera.app.data.model.chatV2.filters.UserType
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import u9.CourseDetailView

/**
 * The recipient picker's server side: the filters (user types, batches, courses), the users a page
 * at a time narrowed by search and filters, and adding the picked users to a group.
 */
class SelectRecipientPresenter<V : CourseDetailView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /** The filter choices the server gave, once loaded. */
    class FilterData {
        /**
         * Both lists are cleared and refilled by each fetchRecipients answer. A section missing
         * from the answer leaves its list empty.
         */
        val userTypes = ArrayList<UserType>()
        val batches = ArrayList<UserType>()
    }

    val filterData = FilterData()
    /**
     * True from the start of fetchUsers until its answer or error arrives.
     */
    private var searchInProgress = false
    private var usersSkip = 0
    private var moreUsers = true
    private var filtersLoading = false
    private var filtersSkip = 0
    private var moreFilters = true

    fun isSearchInProgress() = searchInProgress

    fun hasMorePages() = moreUsers

    fun isLoading() = filtersLoading

    fun hasMoreItems() = moreFilters

    /** Filters are offered to tutors, who message by batch and course. */
    fun hasFilterSupport() = isTutor()

    fun isFilteringDisabled() = false

    /** A group needs the signed-in user and at least two others. */
    fun requiresMinimumParticipants() = true

    /** Loads the filters for the picker. */
    fun fetchRecipients(isToUpdateFilters: Boolean, type: String?, search: String?) {
        // Always asks from offset 0. It fetches only the first set of choices and leaves the
        // filter paging cursor alone.
        compositeDisposable.add(
            dataManager.fetchRecipientFilters(dataManager.getAccessToken(), type, search, 0)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ filters ->
                    filterData.userTypes.clear()
                    filters.data?.userType?.userTypeList?.let { filterData.userTypes.addAll(it) }
                    filterData.batches.clear()
                    filters.data?.batchData?.batchesList?.let { filterData.batches.addAll(it) }
                    // The view gets the whole response as well as filterData, with the flag passed
                    // through unchanged.
                    mvpView?.onFiltersLoadedForView(isToUpdateFilters, filters)
                }, { mvpView?.onError(RetrofitException.from(it).getErrorMessage()) })
        )
    }

    /** Loads one type of filter choices (1 batches, 2 courses) a page at a time; first starts over. */
    fun fetchFilters(first: Boolean, type: String?, search: String?) {
        // A first call resets the cursor, so the page is requested from offset 0.
        if (first) {
            filtersSkip = 0
            moreFilters = true
        }
        filtersLoading = true
        compositeDisposable.add(
            dataManager.fetchRecipientFilters(dataManager.getAccessToken(), type, search, filtersSkip)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ filters ->
                    filtersLoading = false
                    // Type "1" reads the batch section; any other type reads the course section.
                    val page = if (type == "1") filters.data?.batchData?.batchesList else filters.data?.courseData?.coursesList
                    // Example: a first page of 20 batches moves the offset to 20, so the next call
                    // asks from 20. A missing list adds nothing.
                    filtersSkip += page?.size ?: 0
                    // Taken from the server's hasMore flag for the same section, and false when it
                    // is absent.
                    moreFilters = if (type == "1") filters.data?.batchData?.hasMore == true else filters.data?.courseData?.hasMore == true
                    mvpView?.onFiltersFetched(first, filters)
                }, {
                    // Cleared on failure too, so isLoading does not stay true and paging can be
                    // asked for again.
                    filtersLoading = false
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    /** Loads a page of users; refresh starts over. Users already in the conversation come marked. */
    fun fetchUsers(conversationId: String?, refresh: Boolean, search: String?, batchIds: Set<Int>, courseIds: Set<Int>,
                   appDownloadIds: Set<Int>, userTypeIds: Set<Int>, isApply: Boolean = false) {
        // A refresh asks from offset 0, and the flag tells the view to replace its list rather
        // than append.
        if (refresh) {
            usersSkip = 0
            moreUsers = true
        }
        searchInProgress = true
        // Each id set is sent as a comma-joined string, and an empty set as an empty string.
        compositeDisposable.add(
            dataManager.fetchRecipients(dataManager.getAccessToken(), conversationId, search, batchIds.joinToString(","),
                courseIds.joinToString(","), appDownloadIds.joinToString(","), userTypeIds.joinToString(","), usersSkip, PAGE_SIZE)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    searchInProgress = false
                    val users = response.data?.users ?: ArrayList()
                    usersSkip += users.size
                    // More pages are assumed only when a full page came back: 20 users means ask
                    // again, 7 means stop. If the total is a multiple of 20, one last request
                    // returns no users and then ends paging.
                    moreUsers = users.size == PAGE_SIZE
                    // A missing total count or recipient maximum is passed on as -1.
                    mvpView?.onUsersLoadedForView(refresh, users, response.data?.totalCount ?: -1,
                        response.data?.maxRecipientAllowed ?: -1, isApply)
                }, {
                    searchInProgress = false
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    /** Adds the picked users to the group conversation; notify is a FlagValue. */
    fun updateGroupChat(conversationId: String?, users: HashMap<Int, ChatUser>?, notify: Int) {
        val body = JsonObject().apply {
            // Only the map keys, the user ids, are sent. A null map sends an empty array.
            add("userIds", JsonArray().apply { users?.keys?.forEach { add(it) } })
            addProperty("notify", notify)
        }
        // The dialog is dismissed on both outcomes, and only success closes the screen with a
        // result.
        mvpView?.showProgressDialog()
        compositeDisposable.add(
            dataManager.addConversationParticipants(dataManager.getAccessToken(), conversationId, body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.dismissProgressDialog()
                    mvpView?.finishWithResult()
                }, {
                    mvpView?.dismissProgressDialog()
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    companion object {
        /**
         * The page size requested for users, and also the test in fetchUsers for whether more
         * pages remain.
         */
        const val PAGE_SIZE = 20
    }
}
