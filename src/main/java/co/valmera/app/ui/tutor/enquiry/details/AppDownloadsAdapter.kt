/*
 * Lists the statuses and reports a tapped one to a single listener set from outside.
 */
package co.valmera.app.ui.tutor.enquiry.details

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.enquiry.EnquiryStatus
import co.valmera.app.databinding.ItemEnquiryStatusBinding

/** The statuses an enquiry can be moved to, each in its colour. */
class AppDownloadsAdapter(
    private val context: Context,
    private val statuses: ArrayList<EnquiryStatus>
) : RecyclerView.Adapter<AppDownloadsAdapter.StatusViewHolder>() {

    /**
     * Null until set, so taps before then do nothing.
     */
    private var statusClickListener: ((EnquiryStatus) -> Unit)? = null

    fun setOnStatusClickListener(listener: (EnquiryStatus) -> Unit) {
        statusClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        StatusViewHolder(ItemEnquiryStatusBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: StatusViewHolder, position: Int) {
        val status = statuses[position]
        holder.binding.tvStatus.text = status.name
        // colorCode must be a string Color.parseColor accepts, such as #RRGGBB; any other value
        // makes binding throw.
        holder.binding.tvStatus.setTextColor(Color.parseColor(status.colorCode))
        // Captures this row's status, so a recycled holder reports the status it was last bound
        // to.
        holder.itemView.setOnClickListener { statusClickListener?.invoke(status) }
    }

    override fun getItemCount() = statuses.size

    class StatusViewHolder(val binding: ItemEnquiryStatusBinding) : RecyclerView.ViewHolder(binding.root)
}
