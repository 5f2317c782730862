/*
 * Implemented by whoever keeps the picked set; SelectableViewHolder calls it on every change to a
 * tick.
 */
package selection

import co.valmera.app.ui.base.Selectable

/** Told when a row of a pick-list is ticked or unticked. */
interface SelectionListener {
    fun onSelectionChanged(selectable: Selectable, isSelected: Boolean)
}
