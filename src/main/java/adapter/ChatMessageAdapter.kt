/*
 * Binds chat messages held in a caller-supplied list whose index 0 is the newest, so new messages
 * go in at 0 and older pages go at the end. Each bind builds the row from the message and the
 * presenter: ownership from the user id, the date header by comparing with the next, older item,
 * and the status text from the message status. Paging, sends, receipts, selection and deletion
 * each edit the list in place and then notify the narrowest change they can.
 */
package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.MessageStatus
import co.valmera.app.data.model.chatV2.MessageV2
import co.valmera.app.databinding.ItemChatMessageBinding
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowView
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowMvpPresenter
import mj.FileUtils
import utils.AppConstants

/**
 * The chat window's messages, newest first (position 0 is the bottom of the reversed list): who wrote
 * it (in groups), the text, an attachment to open, the time, and for one's own messages whether it is
 * sent, received or seen. A message sent from this device shows at once and is replaced by the
 * server's copy, matched by its identifier key. Selected rows are highlighted.
 */
class ChatMessageAdapter(
    private val context: Context,
    private val messages: ArrayList<MessageV2>,
    conversationType: AppConstants.ConversationType,
    private val presenter: ChatWindowMvpPresenter<ChatWindowView>
) : RecyclerView.Adapter<ChatMessageAdapter.MessageViewHolder>() {

    /**
     * Kept as the enum's Int value, so setConversationType can take a raw value and bind compares
     * it with GROUP.value.
     */
    private var conversationType = conversationType.value
    private var selectedIds: List<String> = emptyList()
    private var unreadCount = 0
    private var isListScrolled = false
    private var isLastMessageOutgoing = false
    private var pendingPosition = -1

    class MessageViewHolder(val binding: ItemChatMessageBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MessageViewHolder(ItemChatMessageBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = messages.size

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val message = messages[position]
        val binding = holder.binding
        // A message is the user's own when its userId equals the presenter's. This decides the
        // name row, the alignment and the status suffix.
        val isOwn = message.userId == presenter.getUserId()
        binding.tvUserName.visibility = if (!isOwn && conversationType == AppConstants.ConversationType.GROUP.value) View.VISIBLE else View.GONE
        binding.tvUserName.text = message.userName
        binding.tvMessageText.text = message.messageText
        binding.llMessage.gravity = if (isOwn) android.view.Gravity.END else android.view.Gravity.START
        val hasAttachment = message.messageType == AppConstants.MessageType.WITH_ATTACHMENT.value
        binding.tvAttachment.visibility = if (hasAttachment) View.VISIBLE else View.GONE
        if (hasAttachment) {
            // The attachment URL is preferred and the local path is the fallback. FileUtils takes
            // the icon and label from whichever name is set.
            val name = message.messageAttachmentUrl ?: message.messageAttachmentLocalPath
            binding.tvAttachment.setCompoundDrawablesWithIntrinsicBounds(FileUtils.getFileIconRes(name), 0, 0, 0)
            binding.tvAttachment.text = FileUtils.getFileTypeLabel(context, name)
            binding.tvAttachment.setOnClickListener { if (presenter.hasAttachmentUrl(message)) presenter.openAttachment(message) }
        }
        // The date header shows above the oldest message of each day (the next position is older).
        val day = presenter.getDateLabel(message.messageTime)
        // Example: positions 0 and 1 are today and 2 is yesterday. Position 0 has no header, 1
        // shows today's label and 2 shows yesterday's. The last position has no older item, so it
        // always shows a non-null label.
        val olderDay = messages.getOrNull(position + 1)?.let { presenter.getDateLabel(it.messageTime) }
        binding.tvDateHeader.visibility = if (day != null && day != olderDay) View.VISIBLE else View.GONE
        binding.tvDateHeader.text = day
        val time = presenter.getFormattedTime(message.messageTime) ?: ""
        // Own messages read like "10:05 · <status text>". A missing time leaves only the separator
        // and the status.
        binding.tvMessageTime.text = if (isOwn) "$time · ${context.getString(statusText(message.messageStatus))}" else time
        // Every bind sets the background, so a recycled row that was selected loses its highlight.
        // Rows without a messageId are never highlighted.
        binding.root.setBackgroundColor(
            if (message.messageId != null && selectedIds.contains(message.messageId)) ContextCompat.getColor(context, R.color.chat_selected_row)
            else android.graphics.Color.TRANSPARENT
        )
    }

    private fun statusText(status: Int?) = when (status) {
        MessageStatus.SEEN.status -> R.string.message_seen
        MessageStatus.RECEIVED.status -> R.string.message_received
        MessageStatus.SENT.status -> R.string.message_sent
        else -> R.string.message_not_sent
    }

    fun getMessageAt(position: Int): MessageV2? = messages.getOrNull(position)

    /**
     * Returns the adapter's own list, not a copy, so changes made through it bypass the notify
     * calls.
     */
    fun getMessages(): List<MessageV2> = messages

    fun setListScrolled(scrolled: Boolean) {
        isListScrolled = scrolled
    }

    fun setLastMessageOutgoing(outgoing: Boolean) {
        isLastMessageOutgoing = outgoing
    }

    fun setPendingPosition(position: Int) {
        pendingPosition = position
    }

    /**
     * A full refresh, because the sender-name row in every row depends on the type.
     */
    fun setConversationType(type: Int) {
        conversationType = type
        notifyDataSetChanged()
    }

    /** A first page: it replaces what is shown. */
    fun setMessages(list: ArrayList<MessageV2>, unreadMessageCount: Int) {
        messages.clear()
        messages.addAll(list)
        unreadCount = unreadMessageCount
        notifyDataSetChanged()
    }

    /** An older page: it goes above what is shown. */
    fun appendMessages(list: ArrayList<MessageV2>) {
        // Example: with 20 messages shown, a page of 10 lands at positions 20 to 29, the top of
        // the reversed list.
        val start = messages.size
        messages.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    /** A new message at the bottom; source says where it comes from (sent, received, attachment). */
    fun addMessage(message: MessageV2, source: String) {
        messages.add(0, message)
        notifyItemInserted(0)
    }

    /** The server's copy of a message sent from here takes the place of the local one. */
    fun updateSentMessage(message: MessageV2) {
        // Matched by identifier key, not by messageId. A null key on either side never matches.
        val index = messages.indexOfFirst { it.messageIdentifierKey != null && it.messageIdentifierKey == message.messageIdentifierKey }
        if (index == -1) {
            addMessage(message, "SOURCE_MESSAGE_SEND")
        } else {
            // The local attachment path moves onto the server's copy, so the row still has a name
            // for its icon and label when the URL is missing.
            message.messageAttachmentLocalPath = messages[index].messageAttachmentLocalPath
            messages[index] = message
            notifyItemChanged(index)
        }
    }

    fun markMessageReceived(messageId: String) = setStatus(listOf(messageId), MessageStatus.RECEIVED)

    fun markMessageSeen(messageId: String) = setStatus(listOf(messageId), MessageStatus.SEEN)

    fun markMessagesSeen(messageIds: List<String>) = setStatus(messageIds, MessageStatus.SEEN)

    /**
     * A status only ever rises. It changes only when the current number (null counts as 0) is
     * below the new one, so a late lower receipt leaves a higher status in place. Each changed row
     * is notified on its own.
     */
    private fun setStatus(ids: List<String>, status: MessageStatus) {
        messages.forEachIndexed { i, m ->
            if (m.messageId != null && ids.contains(m.messageId) && (m.messageStatus ?: 0) < status.status) {
                m.messageStatus = status.status
                notifyItemChanged(i)
            }
        }
    }

    fun setSelectedIds(ids: List<String>) {
        // Copied, so later changes to the caller's list don't alter the highlight without a
        // notify.
        selectedIds = ArrayList(ids)
        notifyDataSetChanged()
    }

    fun clearSelection() = setSelectedIds(emptyList())

    fun removeMessages(ids: List<String>) {
        // Rows without a messageId are never removed. A full refresh follows because the removed
        // rows need not be next to each other.
        messages.removeAll { it.messageId != null && ids.contains(it.messageId) }
        notifyDataSetChanged()
    }

    fun clearMessages() {
        messages.clear()
        notifyDataSetChanged()
    }
}
