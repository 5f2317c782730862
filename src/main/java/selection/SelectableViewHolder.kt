/*
 * Binds one pick-list row's check box to an item and reports the user's ticks to the listener.
 */
package selection

import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.ui.base.Selectable

/** A pick-list row: a check box with the item's name, ticked as the adapter says. */
class SelectableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val checkBox: CheckBox = itemView.findViewById(R.id.cb_item)

    fun bind(selectable: Selectable, isSelected: Boolean, listener: SelectionListener) {
        // The old listener must go first. Otherwise, setting isChecked on a recycled row would
        // report a change for whatever item the row showed before.
        checkBox.setOnCheckedChangeListener(null)
        checkBox.text = selectable.itemName
        checkBox.isChecked = isSelected
        checkBox.setOnCheckedChangeListener { _, checked -> listener.onSelectionChanged(selectable, checked) }
    }
}
