/*
 * Binds a growable list of wallet transactions to RecyclerView rows. Each row shows a title, a
 * description, a formatted amount coloured by type and an icon. When the transaction has a receipt
 * URL, the row also shows a receipt link that calls back into the listener. The list is held and
 * changed in place: addItems appends and clear empties it, and each sends only the matching range
 * notification.
 */
package co.valmera.app.ui.tutor.wallet

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.wallet.TransactionHistory
import jc.ViewUtils
import co.valmera.app.databinding.ItemTransactionBinding
import utils.ImageLoader
import utils.ShareHelper

class TransactionHistoryAdapter(private var transactionList: ArrayList<TransactionHistory>,val listener: TransactionsHistoryActivity.ReceiptListener
) : RecyclerView.Adapter<TransactionHistoryAdapter.TransactionViewHolder>() {

    inner class TransactionViewHolder(val binding: ItemTransactionBinding) :
        RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransactionViewHolder {
        val binding = ItemTransactionBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return TransactionViewHolder(binding)
    }

    override fun getItemCount(): Int = transactionList.size

    override fun onBindViewHolder(holder: TransactionViewHolder, position: Int) {
        val filteredPosition=holder.absoluteAdapterPosition
        val data = transactionList[filteredPosition]
        val binding = holder.binding

        // Title and subtitle
       val title= if (data.transactionId.isNullOrEmpty()){
            data.sourceValue
        }else{
           "${data.sourceValue} (${data.transactionId})"

       }

        binding.title.text = title

        binding.message.text = data.description

        // The price text is cleared first, so when amount is null a recycled row shows no
        // earlier transaction's amount.
        binding.price.text = ""
        data.amount?.let {

           binding.price.text = ShareHelper.getInstance()
                .formatAmount(it.toString())
        }
        if (data.receiptUrl != null) {
            ViewUtils.show(binding.tvReceipt)
            // The click passes this row's own receiptUrl, captured when the row is bound.
            binding.tvReceipt.setOnClickListener {
                listener.openReceipt(data.receiptUrl)
            }
        } else ViewUtils.hide(binding.tvReceipt)



        ImageLoader.loadImage(
            binding.imgTransactionIcon,
            data.icon
        )

        // Amount color based on transaction type
        if (data.type == "credit") {
            binding.price.setTextColor(
                ContextCompat.getColor(
                    holder.itemView.context,
                    R.color.green
                )
            )
        } else {
            // Any type other than the exact string "credit", including null, gets red.
            binding.price.setTextColor(
                ContextCompat.getColor(
                    holder.itemView.context,
                    R.color.color_red
                )
            )
        }

    }

    fun addItems(list: ArrayList<TransactionHistory>) {
        // Start is read before addAll: with 20 rows and 10 new ones, rows 20 to 29 are announced
        // as inserted.
        val start = transactionList.size
        transactionList.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    fun isEmpty(): Boolean = itemCount == 0

    fun clear() {
        // The size is saved first because the list is empty after clear, and the removal notice
        // needs the old count.
        val size = transactionList.size
        transactionList.clear()
        notifyItemRangeRemoved(0, size)
    }
}
