/*
 * Shows recipient names as chips, from a list the caller can swap through setItems. A tap on a
 * chip reports the chip's current adapter position to the listener, which owns the list and does
 * any removal. The remove icon shows only when isRemovable.
 */
package downloads

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.databinding.ItemRecipientChipBinding

/** Recipient names as chips; with isRemovable each chip has a remove button reported to the listener. */
class AppDownloadsAdapter(
    private val context: Context,
    private var items: ArrayList<String>,
    private val isRemovable: Boolean,
    private val listener: AppDownloadsListener
) : RecyclerView.Adapter<AppDownloadsAdapter.ViewHolder>() {

    interface AppDownloadsListener {
        fun onRecipientRemoved(position: Int)
    }

    class ViewHolder(val binding: ItemRecipientChipBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemRecipientChipBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.tvName.text = items[position]
        holder.binding.ivRemove.visibility = if (isRemovable) View.VISIBLE else View.GONE
        // bindingAdapterPosition is read at tap time rather than captured at bind time, so the
        // reported index stays right after rows above it are removed.
        holder.binding.root.setOnClickListener { listener.onRecipientRemoved(holder.bindingAdapterPosition) }
    }

    fun setItems(list: ArrayList<String>) {
        // The given list replaces the old one as is, and every row rebinds.
        items = list
        notifyDataSetChanged()
    }
}
