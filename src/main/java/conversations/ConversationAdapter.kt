/*
 * Binds a mutable list of conversations to rows or tiles and keeps it current from chat socket
 * events. Binding reads each conversation together with a per-conversation typing map, so a
 * typist's name replaces the last message until it is cleared. New activity moves a conversation
 * to index 0, while status or typing changes rebind only the one row found by id. The list passed
 * in is changed in place.
 */
package conversations

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.chatV2.Conversation
import co.valmera.app.data.model.chatV2.events.MessageSocketEvent
import co.valmera.app.data.model.chatV2.events.OnlineOfflineSocketEvent
import co.valmera.app.data.model.chatV2.events.TypingSocketEvent
import utils.AppConstants

/**
 * The chat list's conversations: name, last message (or who is typing), unread count and online
 * dot. Socket events move a conversation with a new message to the top and count it unread.
 */
class ConversationAdapter(
    private val context: Context,
    private val conversations: ArrayList<Conversation>,
    private val listener: ConversationListener,
    private val itemLayout: ChatItemLayouts
) : RecyclerView.Adapter<ConversationAdapter.ConversationViewHolder>() {

    interface ConversationListener {
        fun openConversation(conversation: Conversation)
    }

    /** Who is typing, by conversation. */
    private val typing = HashMap<String, String?>()

    class ConversationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tvConversationName)
        // This is nullable because findViewById gives null when the inflated layout lacks this
        // view; the safe call then skips setting the text.
        val lastMessage: TextView? = view.findViewById(R.id.tvLastMessage)
        val unreadCount: TextView = view.findViewById(R.id.tvUnreadCount)
        val online: View = view.findViewById(R.id.viewOnline)
    }

    override fun getItemCount() = conversations.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ConversationViewHolder(LayoutInflater.from(context).inflate(itemLayout.layout, parent, false))

    override fun onBindViewHolder(holder: ConversationViewHolder, position: Int) {
        val conversation = conversations[position]
        holder.name.text = conversation.conversationName
        val typist = typing[conversation.conversationId]
        // A typist, when known, takes precedence over the last message.
        holder.lastMessage?.text = if (typist != null) context.getString(R.string.name_is_typing, typist)
        else conversation.lastMessageDetails?.lastMessage
        holder.unreadCount.text = conversation.unreadMessageCount.toString()
        holder.unreadCount.visibility = if (conversation.unreadMessageCount > 0) View.VISIBLE else View.GONE
        // Online is an integer flag; only the value 1 shows the dot.
        holder.online.visibility = if (conversation.isOnline == 1) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener { listener.openConversation(conversation) }
    }

    fun clear() {
        conversations.clear()
        notifyDataSetChanged()
    }

    fun addConversations(list: List<Conversation>) {
        conversations.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Gives -1 when no conversation has that id, which every caller checks before touching the
     * list.
     */
    private fun indexOf(conversationId: String?) = conversations.indexOfFirst { it.conversationId == conversationId }

    fun updateConversation(conversation: Conversation) {
        val index = indexOf(conversation.conversationId)
        // Updates for conversations that are not listed are dropped rather than added.
        if (index == -1) return
        conversations[index] = conversation
        notifyItemChanged(index)
    }

    /** A new or newly active conversation goes to the top; the open one has nothing unread. */
    fun addConversation(conversation: Conversation, selectedConversationId: String?) {
        val index = indexOf(conversation.conversationId)
        // Removing first keeps ids unique: with [A, B, C] and an update to C, C is removed and
        // reinserted, giving [C, A, B].
        if (index != -1) conversations.removeAt(index)
        // The count is zeroed before insertion, so the row never binds with a stale count.
        if (conversation.conversationId == selectedConversationId) conversation.unreadMessageCount = 0
        conversations.add(0, conversation)
        // Positions shift for every row above the old index, so the whole set is refreshed.
        notifyDataSetChanged()
    }

    fun removeConversation(conversationId: String?) {
        val index = indexOf(conversationId)
        if (index == -1) return
        conversations.removeAt(index)
        notifyItemRemoved(index)
    }

    fun setTyping(event: TypingSocketEvent?, isTyping: Boolean) {
        // A null event or id is ignored; the map is updated even when the conversation is not
        // listed, so the typist shows once that conversation is added.
        val conversationId = event?.conversationId ?: return
        if (isTyping) typing[conversationId] = event.userName else typing.remove(conversationId)
        val index = indexOf(conversationId)
        if (index != -1) notifyItemChanged(index)
    }

    fun updateOnlineStatus(event: OnlineOfflineSocketEvent) {
        val index = indexOf(event.conversationId)
        if (index == -1) return
        conversations[index].isOnline = event.isOnline
        notifyItemChanged(index)
    }

    /** A message added to a listed conversation becomes its last message; another member's counts unread. */
    fun onMessageReceived(event: MessageSocketEvent) {
        val message = event.message ?: return
        // Only add events count; other event types leave the list unchanged.
        if (event.type != AppConstants.SocketEventType.ADD.value) return
        val index = indexOf(event.conversationId)
        if (index == -1) return
        val conversation = conversations.removeAt(index)
        // A conversation without details gets a fresh object, which is filled in and then
        // attached.
        val details = conversation.lastMessageDetails ?: Conversation.LastMessageDetails()
        details.lastMessageId = message.messageId
        details.lastMessage = message.messageText
        details.lastMessageCreatedBy = message.userId
        conversation.lastMessageDetails = details
        // The user id is looked up for every message; a message from oneself leaves the unread
        // count as it was (2 stays 2), while anyone else's raises it to 3.
        val userId = (context.applicationContext as ValmeraApplication).getApplicationComponent().dataManager().getUserId()
        if (message.userId != userId) conversation.unreadMessageCount += 1
        // A delivered message ends that conversation's typing indicator.
        typing.remove(conversation.conversationId)
        conversations.add(0, conversation)
        notifyDataSetChanged()
    }
}
