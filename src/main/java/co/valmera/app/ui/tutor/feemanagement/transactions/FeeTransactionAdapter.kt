package co.valmera.app.ui.tutor.feemanagement.transactions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.payments.transactions.FeeTransaction
import co.valmera.app.databinding.ItemFeeTransactionBinding
import utils.DateUtils
import utils.ShareHelper

/** One row per fee: the student, the amount and its date; with selectable, a box to tick it. */
class FeeTransactionAdapter(private val onSelectionChanged: (List<FeeTransaction>) -> Unit) :
    RecyclerView.Adapter<FeeTransactionAdapter.TransactionViewHolder>() {
    private val transactions = ArrayList<FeeTransaction>()
    private val selected = ArrayList<FeeTransaction>()
    var selectable = false

    class TransactionViewHolder(val binding: ItemFeeTransactionBinding) : RecyclerView.ViewHolder(binding.root)

    fun setTransactions(list: List<FeeTransaction>) {
        transactions.clear()
        transactions.addAll(list)
        selected.clear()
        notifyDataSetChanged()
    }

    fun getSelected() = ArrayList(selected)

    fun clearSelection() {
        selected.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        TransactionViewHolder(ItemFeeTransactionBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = transactions.size

    override fun onBindViewHolder(holder: TransactionViewHolder, position: Int) {
        val transaction = transactions[position]
        holder.binding.tvStudentName.text = transaction.studentName
        holder.binding.tvAmount.text = ShareHelper.getInstance().formatCurrency(transaction.amount.toString())
        holder.binding.tvDate.text = DateUtils.convertDateFormat(transaction.paidDate ?: transaction.dueDate,
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateUtils.FORMAT_SHORT)
        holder.binding.cbSelect.visibility = if (selectable) View.VISIBLE else View.GONE
        holder.binding.cbSelect.setOnCheckedChangeListener(null)
        holder.binding.cbSelect.isChecked = selected.contains(transaction)
        holder.binding.cbSelect.setOnCheckedChangeListener { _, checked ->
            if (checked) selected.add(transaction) else selected.remove(transaction)
            onSelectionChanged(selected)
        }
    }
}
