/*
 * Lists the coin-earning rows in a RecyclerView, one title and description per row, inflated with
 * the given context. setItems swaps the whole backing list and redraws every row, so the adapter
 * holds the caller's list itself rather than a copy.
 */
package x9

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.credit.CreditInfo
import co.valmera.app.databinding.ItemCreditInfoBinding

/** The ways to earn coins: a title and a description per row. */
class CreditInfoAdapter(
    private var items: ArrayList<CreditInfo.CreditInfoItem>,
    private val context: Context
) : RecyclerView.Adapter<CreditInfoAdapter.InfoViewHolder>() {

    /**
     * Keeps the row binding so onBindViewHolder reaches both text views without looking them up
     * again.
     */
    class InfoViewHolder(val binding: ItemCreditInfoBinding) : RecyclerView.ViewHolder(binding.root)

    fun setItems(items: ArrayList<CreditInfo.CreditInfoItem>) {
        this.items = items
        /**
         * A full reset, since the new list may differ from the old in size and order; no per-row
         * animations run.
         */
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        InfoViewHolder(ItemCreditInfoBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: InfoViewHolder, position: Int) {
        holder.binding.tvTitle.text = items[position].title
        holder.binding.tvDescription.text = items[position].description
    }
}
