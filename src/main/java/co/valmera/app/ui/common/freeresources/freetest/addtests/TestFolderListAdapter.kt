/*
 * Shows folders and tests in one RecyclerView, using two row types and a single selection held as
 * a position. Each row gets setSelectedPosition as a callback. A change of selection rebinds every
 * row, and each holder then compares its own position with selectedPosition to set its radio
 * button. addItems appends rows, and clearItems empties the list and drops the selection.
 */
package co.valmera.app.ui.common.freeresources.freetest.addtests

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.freeresources.TestFolderListItem
import co.valmera.app.databinding.ItemTestFolderBinding
import co.valmera.app.databinding.ItemTestTypeBinding
import freetest.TestTypeViewHolder

class TestFolderListAdapter(var testListItems: ArrayList<TestFolderListItem>, var adapterListener: AdapterListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * -1 means no row is selected; any other value is an index into testListItems.
     */
    private var selectedPosition = -1

    interface AdapterListener {
        fun onTestSelected(testListItem: TestFolderListItem)
        fun isSelectable(): Boolean
    }

    companion object

    /**
     * The new rows are announced as inserted after the rows already listed.
     */
    fun addItems(items : ArrayList<TestFolderListItem>) {
        testListItems.addAll(items)
        // With 10 rows present and 5 added, the size becomes 15, so the insert is announced at
        // position 10 with a count of 5.
        notifyItemRangeInserted(testListItems.size - items.size, items.size)
    }

    fun clearItems() {
        // The selection is reset before clearing, so getSelectedItem cannot index a row that no
        // longer exists.
        selectedPosition = -1
        // The size is read before clear because the removal range needs the old count.
        val size = testListItems.size
        testListItems.clear()
        notifyItemRangeRemoved(0, size)
    }

    fun getSelectedItem() : TestFolderListItem? {
        if(selectedPosition != -1)
            return testListItems[selectedPosition]
        return null
    }

    fun setSelectedPosition(position: Int) {
        if(selectedPosition != position) {
            selectedPosition = position
            // Every row is rebound, not just the old and new ones, so the previously checked
            // button unchecks. Choosing the same position again does nothing.
            notifyItemRangeChanged(0, testListItems.size)
        }
    }

    override fun getItemCount(): Int {
        return testListItems.size
    }

    // Folders use view type 0, tests view type 1
    override fun getItemViewType(position: Int): Int {
        // Any other type, including null, falls to 1.
        return when (testListItems[position].type == "folder") {
            true -> 0
            false -> 1
        }
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is TestTypeViewHolder -> {
                holder.bind(testListItems[position], selectedPosition)
            }
            is TestFolderViewHolder -> {
                holder.bind(testListItems[position], selectedPosition)
            }
            else -> {}
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {

            0 -> {
                val binding = ItemTestFolderBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent, false
                )
                // Folder rows also get the listener, for taps and selectable mode, while test rows
                // get only the selection callback.
                TestFolderViewHolder(binding, adapterListener, ::setSelectedPosition)
            }
            1 -> {
                val binding = ItemTestTypeBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent, false
                )
                TestTypeViewHolder(binding, ::setSelectedPosition)
            }

            else -> throw Exception("Invalid ViewType")
        }
    }
}
