/*
 * Binds the coin history list, which grows page by page through addItems and empties through
 * clearItems. The adapter changes the list it is given, so the caller's list changes with it.
 */
package w9

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.credit.CreditsHistory
import co.valmera.app.databinding.ItemCreditHistoryBinding
import utils.DateUtils2

/** The coin history: what earned or spent the coins, the date, and the coins (green when earned). */
class CreditHistoryAdapter(
    private val items: ArrayList<CreditsHistory>,
    private val context: Context,
    presenter: CreditManagementPresenter<CreditManagementView>
) : RecyclerView.Adapter<CreditHistoryAdapter.HistoryViewHolder>() {

    class HistoryViewHolder(val binding: ItemCreditHistoryBinding) : RecyclerView.ViewHolder(binding.root)

    fun addItems(history: List<CreditsHistory>) {
        val start = items.size
        items.addAll(history)
        /**
         * Notifies only the new rows. Example: with 10 rows and 10 added, rows 10 to 19 are
         * reported as inserted.
         */
        notifyItemRangeInserted(start, history.size)
    }

    fun clearItems() {
        items.clear()
        // A full refresh, since every row is gone.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        HistoryViewHolder(ItemCreditHistoryBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        val item = items[position]
        // Only the exact type "credit" counts as earned. Any other type shows a minus sign and the
        // spent colour.
        val earned = item.type == "credit"
        holder.binding.tvTitle.text = item.title
        holder.binding.tvDate.text = DateUtils2.convertDateFormat(item.date, "yyyy-MM-dd", "dd MMM yyyy")
        holder.binding.tvCoins.text = (if (earned) "+" else "-") + item.coins
        holder.binding.tvCoins.setTextColor(ContextCompat.getColor(context, if (earned) R.color.coins_earned else R.color.coins_spent))
    }
}
