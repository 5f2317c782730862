/*
 * A single-choice list of status filters drawn as radio buttons. The checked row is the index held
 * in selectedPosition. A click rebinds every row before the listener is told.
 */
package co.valmera.app.ui.tutor.batchdetails.homework.detail

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.homework.StatusFilterModel
import co.valmera.app.databinding.ItemStatusFilterBinding

/** The statuses to filter a homework's students by, one chosen at a time; the first is "all". */
class StatusFilterAdapter(
    private val filters: ArrayList<StatusFilterModel>,
    private val listener: FilterSelectionListener
) : RecyclerView.Adapter<StatusFilterAdapter.ViewHolder>() {

    interface FilterSelectionListener {
        fun onFilterSelected(position: Int)
    }

    /**
     * Starts at 0, the first filter. getSelectedFilter returns null when the list is empty or the
     * index is out of range.
     */
    private var selectedPosition = 0

    fun getSelectedPosition() = selectedPosition

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }

    fun getSelectedFilter(): StatusFilterModel? = filters.getOrNull(selectedPosition)

    override fun getItemCount() = filters.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemStatusFilterBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.rbFilter.text = filters[position].name
        holder.binding.rbFilter.isChecked = position == selectedPosition
        holder.binding.rbFilter.setOnClickListener {
            // adapterPosition is read at click time because the bound position can be stale. While
            // the list is changing it can be NO_POSITION (-1), and getSelectedFilter then gives
            // null.
            setSelectedPosition(holder.adapterPosition)
            listener.onFilterSelected(holder.adapterPosition)
        }
    }

    class ViewHolder(val binding: ItemStatusFilterBinding) : RecyclerView.ViewHolder(binding.root)
}
