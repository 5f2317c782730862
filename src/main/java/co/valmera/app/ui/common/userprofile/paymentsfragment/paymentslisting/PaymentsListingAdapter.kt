/*
 * Binds fee instalments, which the caller fills into items, to rows showing the instalment name
 * and number, the amount with tax and the due date. A tap on a row goes to the click listener.
 */
package co.valmera.app.ui.common.userprofile.paymentsfragment.paymentslisting

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.payments.transactions.FeeTransaction
import mj.StringUtils2
import utils.DateUtils2
import utils.ShareHelper
import java.util.Locale

/** The instalments of one list (due, paid or upcoming); position is the list's place among them. */
class PaymentsListingAdapter(val position: Int) : RecyclerView.Adapter<PaymentsListingAdapter.ViewHolder>() {

    interface OnTransactionClickListener {
        fun onTransactionClick(feeTransaction: FeeTransaction)
    }

    /**
     * Callers fill this list themselves and must notify the adapter after changing it.
     */
    val items = ArrayList<FeeTransaction>()
    private var listener: OnTransactionClickListener? = null

    fun setOnTransactionClickListener(listener: OnTransactionClickListener) {
        this.listener = listener
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_name)
        val amount: TextView = view.findViewById(R.id.tv_amount)
        val date: TextView = view.findViewById(R.id.tv_due_date)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_payments_listing, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Here position is the row index, and it shadows the adapter's own position property.
        val transaction = items[position]
        val context = holder.itemView.context
        holder.name.text = String.format(Locale.getDefault(), context.getString(R.string.installment_name_number),
            transaction.transactionName, transaction.instalmentNumber)
        // The amount shown is discountedAmount with the tax from taxType and taxValue applied by
        // calculateAmountWithTax, then formatted as text by ShareHelper.
        holder.amount.text = ShareHelper.getInstance().formatAmount(StringUtils2
            .calculateAmountWithTax(transaction.discountedAmount, transaction.taxType, transaction.taxValue).toString())
        // The source pattern quotes T and Z, so both are matched as literal characters in dueDate.
        holder.date.text = DateUtils2.formatDate(transaction.dueDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateUtils2.DISPLAY_DATE_FORMAT)
        // The click reports the transaction captured at this bind.
        holder.itemView.setOnClickListener { listener?.onTransactionClick(transaction) }
    }
}
