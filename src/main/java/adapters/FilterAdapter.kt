/*
 * Shows one filter's values as a single kind of compound button, chosen by filterType. A row is
 * ticked when the selection map, keyed by NameId id, holds its id. Taps go to the listener with
 * this filter's position. Ticks change only when the map changes and a rebind happens, such as
 * through setSelectedItems.
 */
package adapters

import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.base.NameId
import utils.AppConstants

/**
 * The values of one filter as check boxes (CHECK) or radio buttons (RADIO). Which are ticked is read
 * from the selection map the screen owns; a tap is reported to the listener, which updates it.
 */
class FilterAdapter(
    private val filterPosition: Int,
    private val readOnly: Boolean,
    private val filterType: AppConstants.FilterType,
    private val items: ArrayList<NameId>,
    private val listener: OnFilterSelectedListener
) : RecyclerView.Adapter<FilterAdapter.FilterViewHolder>() {

    interface OnFilterSelectedListener {
        fun onFilterSelected(filterPosition: Int, item: NameId, selectionType: Boolean)
        fun onValuesChanged(position: Int, min: Int, fps: Int, bitRate: Int, sizeKb: Int)
    }

    private var selectedItems: HashMap<Int, NameId> = HashMap()

    fun setSelectedItems(selectedItems: HashMap<Int, NameId>) {
        // The screen's map is held by reference, not copied, so its later changes show on the next
        // bind.
        this.selectedItems = selectedItems
        notifyDataSetChanged()
    }

    /** With append the page goes after the values shown, otherwise it replaces them. */
    fun updateFilters(append: Boolean, list: ArrayList<NameId>) {
        if (!append) items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        val button = if (filterType == AppConstants.FilterType.RADIO) RadioButton(parent.context) else CheckBox(parent.context)
        button.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return FilterViewHolder(button)
    }

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        val item = items[position]
        // Cleared first, so setting isChecked on a recycled button doesn't report a change for the
        // item it showed before.
        holder.button.setOnCheckedChangeListener(null)
        holder.button.text = item.name
        // Read-only filters still show their ticks but can't be tapped.
        holder.button.isEnabled = !readOnly
        holder.button.isChecked = selectedItems.containsKey(item.id)
        // The third argument is the new checked state: true when ticked, false when unticked.
        holder.button.setOnCheckedChangeListener { _, checked -> listener.onFilterSelected(filterPosition, item, checked) }
    }

    override fun getItemCount() = items.size

    class FilterViewHolder(val button: CompoundButton) : RecyclerView.ViewHolder(button)
}
