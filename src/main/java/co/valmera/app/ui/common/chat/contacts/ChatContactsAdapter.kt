/*
 * Shows chat contacts in a RecyclerView and filters them by name. It keeps two lists: allContacts,
 * the full set the filter searches, and contacts, the list on screen. setContacts replaces both.
 * The filter replaces only the shown list, so clearing the query brings every contact back.
 */
package co.valmera.app.ui.common.chat.contacts

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.chat.ChatContact
import co.valmera.app.databinding.ItemChatContactBinding
import utils.ImageLoader

/** The contact list; its filter keeps the contacts whose name holds the typed text. */
class ChatContactsAdapter(
    private val context: Context,
    private var contacts: ArrayList<ChatContact>
) : RecyclerView.Adapter<ChatContactsAdapter.ContactViewHolder>(), Filterable {

    interface OnContactClickListener {
        fun onContactClick(contact: ChatContact)
    }

    /**
     * A copy of the constructor list, so replacing the shown list never shrinks what the filter
     * searches.
     */
    private var allContacts = ArrayList(contacts)
    private var listener: OnContactClickListener? = null

    fun setOnContactClickListener(listener: OnContactClickListener) {
        this.listener = listener
    }

    fun setContacts(list: ArrayList<ChatContact>) {
        allContacts = ArrayList(list)
        contacts = ArrayList(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ContactViewHolder(ItemChatContactBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        val contact = contacts[position]
        holder.binding.tvName.text = contact.name
        ImageLoader.loadImageWithInitials(holder.binding.ivProfile, contact.imageUrl, contact.name)
        // The click handler captures the contact just bound, so a recycled holder reports the
        // contact it is showing now.
        holder.binding.root.setOnClickListener { listener?.onContactClick(contact) }
    }

    override fun getItemCount() = contacts.size

    override fun getFilter() = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            // Spaces around the query are dropped, and a null or empty query matches everyone. For
            // example, "  an " matches both Ann and Dana, because case is ignored.
            val query = constraint?.toString()?.trim().orEmpty()
            val matches = if (query.isEmpty()) ArrayList(allContacts)
            else ArrayList(allContacts.filter { it.name.orEmpty().contains(query, ignoreCase = true) })
            return FilterResults().apply {
                values = matches
                count = matches.size
            }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // Android runs this on the main thread after filtering. It swaps in the new copy that
            // performFiltering built.
            contacts = results.values as ArrayList<ChatContact>
            notifyDataSetChanged()
        }
    }

    class ContactViewHolder(val binding: ItemChatContactBinding) : RecyclerView.ViewHolder(binding.root)
}
