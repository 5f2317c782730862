/*
 * Shows a checkable list of NameId batches and keeps the chosen ids in a set that outlives view
 * recycling. Binding restores each row's checkbox from that set. A checkbox change or a tap on the
 * name updates the set, rebinds that row and reports two things to the SelectionListener: whether
 * every batch is selected, and how many ids are held. Bulk calls (clear, select all, restore)
 * change the set first and then rebind all rows. setBatches should come before selectAll, because
 * selectAll only adds ids of batches already loaded.
 */
package co.valmera.app.ui.common.leaderboard

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId

class BatchFilterAdapter : RecyclerView.Adapter<BatchFilterAdapter.BatchViewHolder>() {

    /**
     * Rows in display order, replaced as a whole by setBatches.
     */
    private var batches = arrayListOf<NameId>()
    /**
     * Ids of chosen batches and the only source of checkbox state; setBatches does not clear it,
     * so ids stay here even when their batch is no longer listed.
     */
    private var selectedIds = hashSetOf<Int>()
    private var listener: SelectionListener? = null

    class BatchViewHolder(item: View) : RecyclerView.ViewHolder(item) {

        val nameView: TextView? = item.findViewById(R.id.tv_batch_name)
        val checkBox: CheckBox? = item.findViewById(R.id.cb_batch)
    }

    override fun getItemCount(): Int {
        return batches.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BatchViewHolder {
        return BatchViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_payment_filter_batch_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: BatchViewHolder, position: Int) {

        val batch = batches[position]

        holder.nameView?.run {
            text = batch.name

            // Tapping the label toggles selection through bindCheckBox rather than through the
            // checkbox, and the row is then rebound from selectedIds.
            setOnClickListener(View.OnClickListener {

                bindCheckBox(this, holder, batch, position)
            })
        }

        holder.checkBox?.run {

            // detach the listener so restoring the state does not trigger it
            setOnCheckedChangeListener(null)
            isChecked = isBatchSelected(batch)

            // position is captured at bind time, so the rebind after a change targets the row as
            // it was when bound.
            setOnCheckedChangeListener { _, isChecked ->

                if (isChecked) {
                    selectedIds.add(batch.id)

                } else {
                    selectedIds.remove(batch.id)
                }

                // update UI to remove stale state
                notifyItemChanged(position)
                notifySelectionChanged()
            }
        }
    }

    private fun bindCheckBox(
        view: View,
        holder: BatchViewHolder,
        batch: NameId,
        position: Int
    ) {

        // Reads the checkbox as the old state: unchecked means add. If the row has no checkbox,
        // null == false is false, so the id is removed.
        if (holder.checkBox?.isChecked == false) {
            selectedIds.add(batch.id)
        } else {
            selectedIds.remove(batch.id)
        }

        // update UI to remove stale state
        notifyItemChanged(position)
        notifySelectionChanged()
    }

    fun clearSelection() {

        selectedIds.clear()
        notifySelectionChanged()
        notifyDataSetChanged()
    }

    fun selectAll() {

        batches.forEach { selectedIds.add(it.id) }
        notifySelectionChanged()
        notifyDataSetChanged()
    }

    fun deselectAll() {

        selectedIds.clear()
        notifySelectionChanged()
        notifyDataSetChanged()
    }

    fun setBatches(data: List<NameId>) {

        batches.clear()
        batches.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * Returns the live set itself, so changes made by the caller alter the adapter's selection and
     * the other way round.
     */
    fun getSelectedIds(): HashSet<Int> {
        return selectedIds
    }

    fun setSelectionListener(interaction: SelectionListener) {
        listener = interaction
    }

    private fun isBatchSelected(batch: NameId): Boolean {

        return selectedIds.contains(batch.id)
    }

    /**
     * Walks only the current batches: allSelected stays true only if every batch id is in the set,
     * so an empty list reports true. The count is the whole set's size and can include ids of
     * batches not shown.
     */
    private fun notifySelectionChanged() {

        var allSelected = true

        batches.forEach {

            if (selectedIds.contains(it.id)) {
                selectedIds.add(it.id)
            } else {
                selectedIds.remove(it.id)
                allSelected = false
            }
        }

        // report whether every batch is selected
        listener?.onAllSelectionChanged(allSelected)

        listener?.onCountChanged(selectedIds.size)
    }

    interface SelectionListener {

        fun onAllSelectionChanged(allSelected: Boolean)

        fun onCountChanged(count: Int)
    }

    /**
     * Merges the given ids into the current selection instead of replacing it, e.g. restoring {3}
     * over {1} leaves {1, 3}, then sets each batch's isSelected flag to match.
     */
    fun restoreSelection(selectedBatches: HashSet<Int>) {

        selectedIds.addAll(selectedBatches)

        // The copy holds the same NameId objects, so isSelected is written on the instances
        // batches already holds.
        val copy = arrayListOf<NameId>()
        copy.addAll(batches)

        copy.forEach {

            if (selectedIds.contains(it.id)) {
                it.isSelected = true
            } else {
                it.isSelected = false
            }
        }

        batches.clear()
        batches.addAll(copy)

        notifySelectionChanged()
        notifyDataSetChanged()
    }


}
