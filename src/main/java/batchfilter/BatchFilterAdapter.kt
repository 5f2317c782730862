/*
 * Lists batches as check boxes whose state is stored in each BatchList's isSelected. The selection
 * therefore lives in the same list that getBatches returns. setAllSelected checks or clears every
 * row and redraws.
 */
package batchfilter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.databinding.ItemMultiSelectBinding

/** The batches of a filter, each with a check box that marks the batch itself selected. */
class BatchFilterAdapter(context: Context, private val batches: ArrayList<BatchList>) :
    RecyclerView.Adapter<BatchFilterAdapter.BatchViewHolder>() {
    private val inflater = LayoutInflater.from(context)

    class BatchViewHolder(val binding: ItemMultiSelectBinding) : RecyclerView.ViewHolder(binding.root)

    fun getBatches() = batches

    fun setAllSelected(selected: Boolean) {
        batches.forEach { it.isSelected = selected }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BatchViewHolder(ItemMultiSelectBinding.inflate(inflater, parent, false))

    override fun getItemCount() = batches.size

    override fun onBindViewHolder(holder: BatchViewHolder, position: Int) {
        val batch = batches[position]
        // The old listener is removed before the checked state is set. Otherwise a recycled row
        // would write its new value into the batch it showed before.
        holder.binding.cbItem.setOnCheckedChangeListener(null)
        holder.binding.cbItem.text = batch.name
        holder.binding.cbItem.isChecked = batch.isSelected
        holder.binding.cbItem.setOnCheckedChangeListener { _, checked -> batch.isSelected = checked }
    }
}
