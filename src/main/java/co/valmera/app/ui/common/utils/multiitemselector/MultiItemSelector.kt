/*
 * A RecyclerView adapter that shows each Selectable as a check box and keeps the ticked state on
 * the items themselves. User ticks and setAllSelected(Boolean) go through setSelected, which
 * updates the item and notifies the listener. setItems, setSelectedItems and setAllSelected(Int)
 * change state without any callback, and getSelectedItems and areAllSelected read the items'
 * flags.
 */
package co.valmera.app.ui.common.utils.multiitemselector

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.databinding.ItemMultiSelectBinding
import co.valmera.app.ui.base.Selectable

/**
 * A pick-list: a check box per item, by its name. Ticking an item marks it selected on the item
 * itself and tells the listener.
 */
class MultiItemSelector(private var items: List<Selectable>) :
    RecyclerView.Adapter<MultiItemSelector.ItemViewHolder>() {

    constructor(context: Context, singleSelection: Boolean, items: ArrayList<Selectable>) : this(items)

    /**
     * Every method has an empty default, so a listener overrides only the callbacks it needs.
     */
    interface MultiItemSelectorListener {
        fun onSelectionChanged(selectable: Selectable, isSelected: Boolean) {}
        fun onItemSelected(selectable: Selectable) {}
        fun onItemDeselected(selectable: Selectable) {}
        fun onItemClicked(model: Selectable) {}
        fun onItemTapped(model: Selectable) {}
        fun onItemCheckChanged(model: Selectable, isChecked: Boolean) {}
    }

    fun interface OnDoneListener {
        fun onDone()
    }

    var listener: MultiItemSelectorListener? = null

    class ItemViewHolder(val binding: ItemMultiSelectBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Notifies the listener once per item, then redraws all rows.
     */
    fun setAllSelected(selected: Boolean) {
        items.forEach { setSelected(it, selected) }
        notifyDataSetChanged()
    }

    // ---- fee management: the students picker ----
    /** Shows the items as they are. */
    fun initialize() = notifyDataSetChanged()

    fun setItems(list: List<Selectable>) {
        items = list
        notifyDataSetChanged()
    }

    /** Marks these items ticked, without telling the listener. */
    fun setSelectedItems(list: List<Selectable>) {
        // Only ticks the given items. Items left out keep their state, and the list need not
        // belong to the adapter's items.
        list.forEach { it.isSelected = true }
        notifyDataSetChanged()
    }

    fun getSelectedItems() = items.filter { it.isSelected }

    /**
     * An empty list counts as not all selected.
     */
    fun areAllSelected() = items.isNotEmpty() && items.all { it.isSelected }

    /** 1 ticks every item, anything else unticks them, without telling the listener. */
    fun setAllSelected(isAllSelected: Int) {
        items.forEach { it.isSelected = isAllSelected == 1 }
        notifyDataSetChanged()
    }

    private fun setSelected(item: Selectable, selected: Boolean) {
        item.isSelected = selected
        // For each change the callbacks run in this order: onSelectionChanged, onItemCheckChanged,
        // then onItemSelected or onItemDeselected.
        listener?.onSelectionChanged(item, selected)
        listener?.onItemCheckChanged(item, selected)
        if (selected) listener?.onItemSelected(item) else listener?.onItemDeselected(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ItemViewHolder(ItemMultiSelectBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = items[position]
        // The old listener is removed before isChecked is set. Otherwise rebinding a recycled row
        // would report a tick change for the item it showed before or for the one bound now.
        holder.binding.cbItem.setOnCheckedChangeListener(null)
        holder.binding.cbItem.text = item.itemName
        holder.binding.cbItem.isChecked = item.isSelected
        holder.binding.cbItem.setOnCheckedChangeListener { _, checked -> setSelected(item, checked) }
    }
}
