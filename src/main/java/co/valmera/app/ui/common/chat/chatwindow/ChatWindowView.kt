/*
 * Declares the callbacks a chat window screen implements on top of LoadingScreenView: refresh
 * indicators, alerts and toasts, loaded messages, conversation and pinned-message results, chat
 * users, report dialogs and error states. The methods have no bodies, so a concrete implementer
 * must supply every one. Callers also pull values back from the screen, such as a message
 * identifier key and a current UTC timestamp string.
 */
package co.valmera.app.ui.common.chat.chatwindow

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.Conversation
import co.valmera.app.data.model.chatV2.MessageV2
import co.valmera.app.data.model.chatV2.PinnedMessageDetails
import co.valmera.app.data.model.chatV2.ReportChatModel
import co.valmera.app.ui.base.BaseActivity
import d9.LoadingScreenView

interface ChatWindowView : LoadingScreenView {
    fun getChatAdapter(): BaseActivity
    fun showAlert(code: Int, title: String, message: String)
    fun onScreenRefresh()
    fun onGroupLeft()
    fun hideRefreshing()
    fun showRefreshing()
    fun showNoInternet(autoHide: Boolean)
    /**
     * Delivers a list of MessageV2 with a recreate flag; how the flag is used is up to the
     * implementer.
     */
    fun onMessagesLoaded(recreate: Boolean, messageList: ArrayList<MessageV2>)
    fun onInvalidConversation()
    fun generateMessageIdentifierKey(): String
    fun getCurrentUtcTimestamp(): String
    fun onConversationChecked()
    fun onChatSetupError()
    fun showResponseMessage(response: BaseResponseModel)
    fun onConversationCreated(clickedMessage: MessageV2)
    fun sendAttachmentMessage(messageData: MessageV2)
    fun showReportDialog(reportModel: ReportChatModel)
    fun showPinnedMessage(pinnedMessage: PinnedMessageDetails)
    fun showConversation(conversation: Conversation)
    fun onChatUsersLoaded(chatUsers: List<ChatUser>)
    fun onConversationActionSuccess(position: Int, unreadCount: Int)
    fun showToast(message: String)
    fun handleAppLinkLaunch()
    fun openDoodleForFile(filePath: String)
}
