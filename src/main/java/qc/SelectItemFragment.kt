/*
 * Shows the items from its arguments as a single-choice list. A tap only records the pick. The
 * Done button only signals the callback, which then reads the pick through getSelectedItem. A
 * selection set from outside becomes a checked row now if the view exists, or when initViews runs.
 */
package qc

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import co.valmera.app.databinding.FragmentSelectListBinding
import co.valmera.app.ui.base.Selectable
import d9.BaseFragment

/** A list to pick one item from (the wizard's subjects); Next hands the pick to the callback. */
class SelectItemFragment : BaseFragment() {

    companion object {
        const val TAG = "SelectItemFragment"

        fun newInstance(items: ArrayList<out Selectable>, isMultiSelect: Boolean, showDone: Boolean) = SelectItemFragment().apply {
            arguments = Bundle().apply {
                putParcelableArrayList("param_items", ArrayList<Selectable>(items))
                putBoolean("param_is_multi_select", isMultiSelect)
                putBoolean("param_show_done", showDone)
            }
        }
    }

    private lateinit var binding: FragmentSelectListBinding
    private var items = ArrayList<Selectable>()
    private var selectedItem: Selectable? = null
    private var onSelected: (() -> Unit)? = null

    fun setOnSelectedCallback(callback: () -> Unit) {
        onSelected = callback
    }

    fun getSelectedItem() = selectedItem

    fun setSelectedItem(item: Selectable) {
        selectedItem = item
        // Before the view is created only the field changes, and checkSelected in initViews checks
        // the row later.
        if (this::binding.isInitialized) checkSelected()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentSelectListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun initViews(view: View) {
        // Missing items give an empty list, so the screen shows no rows.
        items = arguments?.getParcelableArrayList("param_items") ?: ArrayList()
        // Done shows only when the show-done argument is true. While it is hidden, the callback is
        // never called.
        binding.btnDone.visibility = if (arguments?.getBoolean("param_show_done") == true) View.VISIBLE else View.GONE
        binding.listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        binding.listView.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_single_choice, items.map { it.itemName })
        // Tapping a row sets the pick but does not call the callback.
        binding.listView.setOnItemClickListener { _, _, position, _ -> selectedItem = items[position] }
        checkSelected()
        // The callback gets no argument. It reads getSelectedItem, which is still null if nothing
        // was tapped or set.
        binding.btnDone.setOnClickListener { onSelected?.invoke() }
    }

    private fun checkSelected() {
        // Matches by itemId rather than by identity, so an item from another list with the same id
        // checks the right row. With no match, the list is left as it is.
        val index = items.indexOfFirst { it.itemId == selectedItem?.itemId }
        if (index >= 0) binding.listView.setItemChecked(index, true)
    }
}
