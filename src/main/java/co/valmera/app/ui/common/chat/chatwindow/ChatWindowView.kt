package co.valmera.app.ui.common.chat.chatwindow

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.Conversation
import co.valmera.app.data.model.chatV2.MessageV2
import co.valmera.app.data.model.chatV2.PinnedMessageDetails
import co.valmera.app.data.model.chatV2.ReportChatModel
import co.valmera.app.ui.base.BaseActivity
import d9.MvpPresenter

/**
 * Callbacks the chat window presenter uses to drive the screen.
 */
interface ChatWindowView : MvpPresenter {
    fun getChatAdapter(): BaseActivity
    fun showAlert(code: Int, title: String, message: String)
    fun showProgress()
    fun hideKeyboard()
    fun setRefreshing(b: Boolean)
    fun onChatCleared()
    /**
     * recreate tells the view whether to replace the shown list or add to it.
     */
    fun setMessages(recreate: Boolean, messageList: ArrayList<MessageV2>)
    fun hideEmptyView()
    fun getConversationId2(): String
    fun getMessageText(): String
    fun scrollToBottom()
    fun hideTyping()
    fun onApiResponse(response: BaseResponseModel)
    fun onMessagePinned(clickedMessage: MessageV2)
    fun onMessageReceived(messageData: MessageV2)
    fun onReportSubmitted(reportModel: ReportChatModel)
    fun showPinnedMessage(pinnedMessage: PinnedMessageDetails)
    fun showConversation(conversation: Conversation)
    fun showChatUsers(chatUsers: List<ChatUser>)
    /**
     * position identifies the entry whose unread count is replaced with unreadCount.
     */
    fun updateUnreadCount(position: Int, unreadCount: Int)
    fun showToastMessage(message: String)
}
