/*
 * Shows one test's name and checks the radio button of the row at selectedPosition; a tap on the
 * button or anywhere on the row reports the row's position through onRBClick.
 */
package freetest

import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.freeresources.TestFolderListItem
import co.valmera.app.databinding.ItemTestTypeBinding

/** Binds a test row of the test picker; its radio button reports the row's position as the pick. */
class TestTypeViewHolder(private val binding: ItemTestTypeBinding,
                         private val onRBClick: (position: Int) -> Unit) : RecyclerView.ViewHolder(binding.root) {

    fun bind(listItem: TestFolderListItem, selectedPosition: Int) {
        binding.tvName.text = listItem.name
        binding.selector.isChecked = absoluteAdapterPosition == selectedPosition
        // The position is read at tap time, so a row that has moved reports its current place.
        binding.selector.setOnClickListener { onRBClick(absoluteAdapterPosition) }
        itemView.setOnClickListener { onRBClick(absoluteAdapterPosition) }
    }
}
