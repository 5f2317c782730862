/*
 * Keeps the picker's ticks in two maps keyed by user id and reads them through isTicked. In normal
 * mode a user is ticked when it is in selected. After select all, a user is ticked unless it is in
 * unselected. Each tap flips one user in whichever map the mode uses, rebinds that row and reports
 * the new count to the listener. That count is selected.size, or the loaded users minus
 * unselected. The host can hand in maps and flags to restore a picker, and reads the maps back
 * when done.
 */
package co.valmera.app.ui.common.chatV2.selectrecipient

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.databinding.ItemRecipientBinding

/**
 * The picker's users. With multi-select a tap ticks or unticks a user; under "select all" every
 * user counts as ticked except those unticked since. Without it a tap reports the user.
 */
class RecipientAdapter(
    private val context: Context,
    private val multiSelect: Boolean,
    private val chatType: String
) : RecyclerView.Adapter<RecipientAdapter.RecipientViewHolder>() {

    interface RecipientListener {
        fun onUserClicked(user: ChatUser)
        fun onCountChanged(size: Int)
        fun onSelectAllChanged(isSelected: Boolean)
    }

    /**
     * Only the loaded rows. Counts under select all are taken from this list, so they cover loaded
     * users only.
     */
    private val users = ArrayList<ChatUser>()
    private var listener: RecipientListener? = null
    /**
     * Replaced wholesale by setSelectedUsers, so the adapter then shares the caller's map.
     * selectedUsers hands that same map back, not a copy.
     */
    private var selected = HashMap<Int, ChatUser>()
    /**
     * Copied on set, unlike selected and unselected, so later changes to the caller's map do not
     * reach it.
     */
    private var previousSelection = HashMap<Int, ChatUser>()
    /**
     * Only read while allSelected is true. It holds the users unticked after select all.
     */
    private var unselected = HashMap<Int, ChatUser>()
    private var allSelected = false
    private var searchActive = false

    class RecipientViewHolder(val binding: ItemRecipientBinding) : RecyclerView.ViewHolder(binding.root)

    fun setListener(listener: RecipientListener) {
        this.listener = listener
    }

    fun setUsers(users: ArrayList<ChatUser>) {
        this.users.clear()
        this.users.addAll(users)
        notifyDataSetChanged()
    }

    /** A refresh replaces the list; a further page is added to it. */
    fun updateUsers(isRefreshing: Boolean, users: ArrayList<ChatUser>) {
        if (isRefreshing) this.users.clear()
        this.users.addAll(users)
        notifyDataSetChanged()
    }

    fun refresh() = notifyDataSetChanged()

    /**
     * Reports the new count at once but does not rebind rows, so refresh is needed to show the
     * ticks.
     */
    fun setSelectedUsers(selected: HashMap<Int, ChatUser>) {
        this.selected = selected
        listener?.onCountChanged(selected.size)
    }

    fun setPreviousSelection(selection: HashMap<Int, ChatUser>) {
        previousSelection = HashMap(selection)
    }

    fun setUnselectedUsers(unselected: HashMap<Int, ChatUser>) {
        this.unselected = unselected
    }

    fun setAllSelected(allSelected: Boolean) {
        this.allSelected = allSelected
    }

    fun setSearchActive(active: Boolean) {
        searchActive = active
    }

    fun isAllSelected() = allSelected

    /** Ticks every user, or unticks them all. */
    fun setSelectAll(selectAll: Boolean) {
        allSelected = selectAll
        // Both directions drop the exceptions, so select all starts with every loaded user ticked.
        unselected.clear()
        // Turning select all on leaves selected as it was; isTicked ignores it while allSelected
        // holds.
        if (!selectAll) selected.clear()
        notifyDataSetChanged()
        listener?.onSelectAllChanged(selectAll)
        // Example: with 20 users loaded, select all on reports 20. Off reports 0, since selected
        // was just cleared.
        listener?.onCountChanged(if (selectAll) users.size else selected.size)
    }

    fun clearSelection() {
        selected.clear()
        unselected.clear()
        previousSelection.clear()
        allSelected = false
        notifyDataSetChanged()
        listener?.onCountChanged(0)
    }

    /**
     * This and selectedItems both return the live selected map, so edits to it change the
     * adapter's ticks.
     */
    fun selectedUsers() = selected

    fun selectedItems() = selected

    fun unselectedUsers() = unselected

    /**
     * Example: with allSelected on and id 5 in unselected, user 5 is unticked and every other user
     * is ticked, whatever selected holds.
     */
    private fun isTicked(user: ChatUser) =
        if (allSelected) !unselected.containsKey(user.userId) else selected.containsKey(user.userId)

    override fun getItemCount() = users.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RecipientViewHolder(ItemRecipientBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: RecipientViewHolder, position: Int) {
        val user = users[position]
        holder.binding.tvName.text = user.name
        // Falls back to label when subName is null.
        holder.binding.tvSubName.text = user.subName ?: user.label
        holder.binding.cbSelect.visibility = if (multiSelect) View.VISIBLE else View.GONE
        holder.binding.cbSelect.isChecked = isTicked(user)
        holder.binding.root.setOnClickListener {
            if (!multiSelect) {
                listener?.onUserClicked(user)
                return@setOnClickListener
            }
            // Read at tap time, not bind time, so it reflects any change made since the row was
            // bound.
            val ticked = isTicked(user)
            if (allSelected) {
                // Under select all, a tap on a ticked user adds it to the exceptions and a tap on
                // an unticked one removes it. For example, 20 loaded users with 3 exceptions
                // reports 17.
                if (ticked) unselected[user.userId] = user else unselected.remove(user.userId)
                listener?.onCountChanged(users.size - unselected.size)
            } else {
                if (ticked) selected.remove(user.userId) else selected[user.userId] = user
                listener?.onCountChanged(selected.size)
            }
            // Rebinds just this row so its checkbox shows the flipped state.
            notifyItemChanged(holder.adapterPosition)
        }
    }
}
