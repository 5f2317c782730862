/*
 * Binds one folder row: its name, a summary of how many folders and tests it holds, and either a
 * radio button or an arrow, depending on whether the listener reports selectable mode. Radio
 * clicks send the row's position back to the adapter, and taps on the whole row go to the
 * listener.
 */
package co.valmera.app.ui.common.freeresources.freetest.addtests

import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.freeresources.TestFolderListItem
import co.valmera.app.databinding.ItemTestFolderBinding
import extensions.isFalse
import extensions.isGreaterThan
import extensions.visibleOrGone

class TestFolderViewHolder(private val binding: ItemTestFolderBinding,
                           private var adapterListener: TestFolderListAdapter.AdapterListener,
                           private val onRBClick: (position: Int) -> Unit)
    : RecyclerView.ViewHolder(binding.root) {

    fun bind(listItem: TestFolderListItem, selectedPosition: Int) {
        binding.tvFolderName.text = listItem.name
        val stringBuilder = StringBuilder("")
        // With folderCount 2 and testCount 3, the text becomes "2" plus folder_holder, then ", 3"
        // plus test_with_space. A count of zero leaves its part out.
        if(listItem.folderCount.isGreaterThan(0)) {
            stringBuilder.append(listItem.folderCount)
            stringBuilder.append(itemView.context.getString(R.string.folder_holder))
        }
        if(listItem.testCount.isGreaterThan(0)) {
            // The comma is added only when the folder part has already been written.
            if(stringBuilder.isNotEmpty()) {
                stringBuilder.append(", ")
                stringBuilder.append(listItem.testCount)
                stringBuilder.append(itemView.context.getString(R.string.test_with_space))
            } else {
                stringBuilder.append(listItem.testCount)
                stringBuilder.append(itemView.context.getString(R.string.test_with_space))
            }
        }
        // When both counts are zero, the builder is empty and the no-content text is shown
        // instead.
        binding.tvFolderContent.text = when(stringBuilder.isEmpty()) {
            true -> itemView.context.getString(R.string.no_content_available)
            false -> stringBuilder.toString()
        }
        // Exactly one control shows: the radio button when isSelectable is false, the arrow when
        // it is true.
        binding.radioButton.visibility = adapterListener.isSelectable().isFalse().visibleOrGone
        binding.arrowView.visibility = adapterListener.isSelectable().visibleOrGone
        // The checked state is correct only because the adapter rebinds all rows whenever the
        // selection changes.
        binding.radioButton.isChecked = absoluteAdapterPosition == selectedPosition
        // The position is read at click time, not bind time, so it stays current after rows are
        // inserted.
        binding.radioButton.setOnClickListener { onRBClick(absoluteAdapterPosition) }
        itemView.setOnClickListener {
            // A tap on the row goes to the listener whether or not the radio button is shown.
            adapterListener.onTestSelected(listItem)
        }
    }

}
