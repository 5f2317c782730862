/*
 * The chat list's callbacks, which BasePresenter calls on its ui scheduler, together with hooks
 * the screen offers to other callers.
 */
package mvp

import co.valmera.app.data.model.chatV2.BottomSheetOption
import co.valmera.app.data.model.chatV2.Conversation
import co.valmera.app.data.model.chatV2.ConversationModelV2
import co.valmera.app.data.model.chatV2.TutorListItemModel
import d9.BaseFragment

/**
 * The chat list as its presenter sees it: the page of conversations, the tutors' and the groups'
 * strips, the create sheet's options, and the refresh state.
 */
interface ChatsListView : MvpView, BaseFragment.ViewsSetup {
    fun onTutorsLoaded(tutors: List<TutorListItemModel>)
    /**
     * pullToRefresh carries the presenter's reset flag: it is true when the list was asked for
     * again from offset 0.
     */
    fun onGroupsLoaded(pullToRefresh: Boolean, conversations: ArrayList<Conversation>, title: String?)
    fun onConversationsLoaded(pullToRefresh: Boolean, conversations: ArrayList<Conversation>, title: String?)
    fun onConversationsPageLoaded(pullToRefresh: Boolean, response: ConversationModelV2.ConversationResponse, errorString: String?)
    /**
     * Sent only with a reset page, together with onSubtitleUpdated.
     */
    fun onBottomSheetOptionsLoaded(options: ArrayList<BottomSheetOption>?)
    fun onPermissionResult(request: Int, granted: Boolean)
    fun isRefreshAllowed(): Boolean
    fun refreshConversations()
    /**
     * The presenter calls this after every answer, failed ones included.
     */
    fun onRefreshComplete()
    fun onSubtitleUpdated(subtitle: String?)
    fun onConversationUpdated(conversation: Conversation?)
    fun showRefreshing()
    fun onError(message: String?)
}
