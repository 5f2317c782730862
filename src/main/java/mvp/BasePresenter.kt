/*
 * Chat list presenter that pages three conversation lists from one server call, told apart by the
 * category string "all", "groups" or "tutors". Each list has its own Paging record, so scrolling
 * one strip never moves another strip's offset. Every fetch goes through load. load runs the
 * request on the io scheduler and, on the ui scheduler, updates that list's paging, ends the
 * refresh indicator and then hands the response to the caller's callback. Requests always carry
 * the current conversationType and the selected tutor id, so set the type before fetching.
 */
package mvp

import co.valmera.app.data.model.chatV2.ConversationModelV2
import co.valmera.app.data.network.retrofit.RetrofitException
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import utils.AppConstants

/**
 * The chat list's server side: the signed-in user's conversations a page at a time (with search),
 * the strips of group and tutor conversations, the tutors a caretaker can switch between, and the
 * socket's connection parameters.
 */
open class BasePresenter<V : ChatsListView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : co.valmera.app.ui.base.BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /** One list's paging: how many are shown, whether more are on the server, whether a page is on its way. */
    private class Paging {
        /**
         * The offset sent to the server: how many items this list has already received.
         */
        var skip = 0
        var hasMore = true
        /**
         * The fetch methods set this to true, the view's setters can change it, and load clears it
         * on both success and failure.
         */
        var loading = false

        /**
         * Leaves loading alone; the fetch methods set it themselves right after.
         */
        fun reset() {
            skip = 0
            hasMore = true
        }
    }

    private val conversations = Paging()
    private val groups = Paging()
    private val tutors = Paging()
    /**
     * Sent with every request; it stays 1 until setConversationType changes it.
     */
    private var conversationType = 1

    fun setConversationType(type: Int) {
        conversationType = type
    }

    fun isConversationsLoading() = conversations.loading
    fun setConversationsLoading(loading: Boolean) { conversations.loading = loading }
    fun hasMoreConversations() = conversations.hasMore
    fun isGroupConversationsLoading() = groups.loading
    fun setGroupConversationsLoading(loading: Boolean) { groups.loading = loading }
    fun hasMoreGroupConversations() = groups.hasMore
    fun isTutorConversationsLoading() = tutors.loading
    fun setTutorConversationsLoading(loading: Boolean) { tutors.loading = loading }
    fun hasMoreTutorConversations() = tutors.hasMore

    fun isGuestUser() = dataManager.getUserType() == AppConstants.UserType2.GUEST.value

    /** A caretaker with chat rights reads the chats of the tutor they pick. */
    fun canSelectTutor() = dataManager.getCaretakerChatPermission() == AppConstants.FlagValue.YES.value

    fun getToken(): String? = dataManager.getAccessToken()

    /** What the socket is opened with: the picked tutor, when a caretaker picked one. */
    fun getSocketParams() = HashMap<String, String>().apply {
        dataManager.getSelectedTutorId()?.let { put("tutorId", it) }
    }

    /** The main list, a page at a time; reset starts over with the query. */
    fun fetchConversations(reset: Boolean, query: String?) {
        if (reset) conversations.reset()
        conversations.loading = true
        load("all", query, null, conversations) { response ->
            mvpView?.onConversationsPageLoaded(reset, response, response.title)
            if (reset) {
                mvpView?.onBottomSheetOptionsLoaded(response.bottomSheetOptions)
                mvpView?.onSubtitleUpdated(response.subtitle)
            }
        }
    }

    /** The group conversations' strip. */
    fun fetchGroupConversations(reset: Boolean) {
        if (reset) groups.reset()
        groups.loading = true
        load("groups", null, null, groups) { response ->
            mvpView?.onConversationsLoaded(reset, response.conversationList ?: ArrayList(), response.title)
        }
    }

    /** The strip of conversations with tutors. */
    fun fetchTutorConversations(reset: Boolean) {
        if (reset) tutors.reset()
        tutors.loading = true
        load("tutors", null, null, tutors) { response ->
            mvpView?.onGroupsLoaded(reset, response.conversationList ?: ArrayList(), response.title)
        }
    }

    /** Reads one conversation again, as the chat window left it. */
    fun fetchConversation(conversationId: String?) {
        // A throwaway Paging leaves the main list's offset and hasMore untouched, and this request
        // always asks from offset 0.
        load("all", null, conversationId, Paging()) { response ->
            mvpView?.onConversationUpdated(response.conversationList?.firstOrNull())
        }
    }

    fun fetchTutors() {
        compositeDisposable.add(
            dataManager.fetchChatTutors(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response -> mvpView?.onTutorsLoaded(response.data ?: ArrayList()) },
                    { mvpView?.onError(RetrofitException.from(it).getErrorMessage()) })
        )
    }

    /**
     * Callers check the list's loading flag first. The offset is read when the request is built,
     * not when the answer returns.
     */
    private fun load(category: String, query: String?, conversationId: String?, paging: Paging,
                     onLoaded: (ConversationModelV2.ConversationResponse) -> Unit) {
        compositeDisposable.add(
            dataManager.fetchConversations(dataManager.getAccessToken(), category, conversationType, query,
                conversationId, dataManager.getSelectedTutorId(), paging.skip, PAGE_SIZE)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ model ->
                    val response = model.conversationResponse ?: ConversationModelV2.ConversationResponse()
                    // A missing response counts as an empty page.
                    val page = response.conversationList?.size ?: 0
                    paging.skip += page
                    // A full page means there may be more. With PAGE_SIZE 20, a page of 20 items
                    // moves skip from 0 to 20 and keeps hasMore; a following page of 7 moves it to
                    // 27 and stops. A last page of exactly 20 costs one more request, which comes
                    // back empty.
                    paging.hasMore = page == PAGE_SIZE
                    paging.loading = false
                    // Called on success and failure alike, and before the callback, so the
                    // pull-to-refresh indicator always stops.
                    mvpView?.onRefreshComplete()
                    onLoaded(response)
                }, {
                    // An error keeps skip and hasMore as they were, so the same page can be asked
                    // for again.
                    paging.loading = false
                    mvpView?.onRefreshComplete()
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
