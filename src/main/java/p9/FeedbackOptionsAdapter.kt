/*
 * Shows a feedback question's options and keeps the chosen ones in a set held by the adapter.
 * Every tap rebinds all rows and hands the caller a copy of the set. updateOptions swaps in a new
 * question and forgets the old choice.
 */
package p9

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.feedback.Option
import co.valmera.app.databinding.ItemFeedbackOptionBinding

/**
 * A feedback question's options as chips; a tap selects (or, with multi-select, toggles) one and
 * reports the selection with the position tapped.
 */
class FeedbackOptionsAdapter(
    private var options: ArrayList<Option>,
    private var isMultiSelect: Boolean,
    private val onSelectionChanged: (HashSet<Option>, Int) -> Unit
) : RecyclerView.Adapter<FeedbackOptionsAdapter.ViewHolder>() {
    /**
     * Membership follows Option's equality, and the set is emptied whenever the options are
     * replaced.
     */
    private val selected = HashSet<Option>()

    class ViewHolder(val binding: ItemFeedbackOptionBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemFeedbackOptionBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = options.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val option = options[position]
        holder.binding.tvOption.text = option.text
        holder.binding.tvOption.isSelected = selected.contains(option)
        holder.binding.tvOption.setBackgroundResource(
            if (selected.contains(option)) R.drawable.shape_rectangle_filled_dark_blue_solid_r4
            else R.drawable.shape_rectangle_filled_dark_blue_outline_r4
        )
        holder.binding.tvOption.setOnClickListener {
            val index = holder.bindingAdapterPosition
            // A row that is being removed has no position, so its tap is ignored.
            if (index == RecyclerView.NO_POSITION) return@setOnClickListener
            if (isMultiSelect) {
                // remove returns false when the option was not chosen, so this one line toggles
                // it.
                if (!selected.remove(option)) selected.add(option)
            } else {
                // In single-select mode, a tap on the option already chosen leaves it chosen.
                selected.clear()
                selected.add(option)
            }
            notifyDataSetChanged()
            // A copy is passed so that the caller cannot change the adapter's own set.
            onSelectionChanged(HashSet(selected), index)
        }
    }

    fun updateOptions(list: ArrayList<Option>, isMultiSelect: Boolean) {
        options = list
        this.isMultiSelect = isMultiSelect
        selected.clear()
        notifyDataSetChanged()
    }
}
