/*
 * Hosts a MultiItemSelector list for the items given to newInstance. The adapter exists only from
 * onCreateView, so selection, select-all and listener calls made earlier do nothing. onViewCreated
 * then fires the ready listener, which is where the host should attach its selection listener.
 * Selection state lives on the Selectable objects themselves and is shared with the adapter.
 */
package co.valmera.app.ui.common.utils.multiitemselector

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.databinding.FragmentMultiItemSelectBinding
import co.valmera.app.ui.base.Selectable

/**
 * The pick-list of its items with a Done button (shown when doneOnClick is set). Its host sets
 * the selection listener once the fragment reports ready, as the list exists only from then.
 */
class MultiItemSelectFragment : Fragment() {

    fun interface OnReadyListener {
        fun onReady()
    }

    /**
     * Set only by newInstance and selectItem; onCreateView builds the adapter from its current
     * value.
     */
    private var items: List<Selectable> = ArrayList()
    private var doneButtonText: String? = null
    private var doneOnClick = false
    private var onReadyListener: OnReadyListener? = null
    private var onDoneListener: MultiItemSelector.OnDoneListener? = null
    /**
     * Null until onCreateView; every call on it is null-safe.
     */
    private var selector: MultiItemSelector? = null

    companion object {
        const val TAG = "MultiItemSelectFragment"

        @JvmStatic
        fun newInstance(items: ArrayList<out Selectable>, doneButtonText: String, doneOnClick: Boolean) =
            MultiItemSelectFragment().apply {
                this.items = items
                this.doneButtonText = doneButtonText
                this.doneOnClick = doneOnClick
            }
    }

    fun setOnReadyListener(listener: OnReadyListener) {
        onReadyListener = listener
    }

    fun setOnDoneClickListener(listener: MultiItemSelector.OnDoneListener) {
        onDoneListener = listener
    }

    fun setSelectionListener(listener: MultiItemSelector.MultiItemSelectorListener) {
        selector?.listener = listener
    }

    fun selectAll() {
        // Uses the adapter's Boolean overload, so the selection listener hears about every item.
        selector?.setAllSelected(true)
    }

    fun deselectAll() {
        selector?.setAllSelected(false)
    }

    // ---- course store ----
    /** Ticks the item, adding it to the list when it is not there yet. */
    fun selectItem(item: Selectable) {
        item.isSelected = true
        // Duplicates are found by itemId. Adding builds a new list, so the list passed to
        // newInstance is left unchanged, and the item still shows if the view is created later.
        if (items.none { it.itemId == item.itemId }) items = items + item
        selector?.setItems(items)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentMultiItemSelectBinding.inflate(inflater, container, false)
        selector = MultiItemSelector(items)
        binding.rvItems.layoutManager = LinearLayoutManager(requireContext())
        binding.rvItems.adapter = selector
        binding.btnDone.text = doneButtonText
        binding.btnDone.visibility = if (doneOnClick) View.VISIBLE else View.GONE
        binding.btnDone.setOnClickListener { onDoneListener?.onDone() }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fired after onCreateView has built the adapter, so the host's setSelectionListener call
        // reaches it.
        onReadyListener?.onReady()
    }
}
