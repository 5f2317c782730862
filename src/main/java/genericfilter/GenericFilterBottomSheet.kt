/*
 * Shows the filters as a scrolling column: a title for each option filter, then a check box for
 * each option, ticked if its id is already in the filter's selectedItems. Ticking or unticking
 * writes straight into that map. Apply passes a new list of the same FilterItem objects to the
 * listener and closes the sheet. setFilters must come before the view is built, because
 * onCreateView reads the list once; the listener is read only when Apply is pressed.
 */
package genericfilter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import co.valmera.app.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A list screen's filter sheet: each option filter's options as check boxes; Apply hands the filters,
 * with their ticked options, back to the listener.
 */
class GenericFilterBottomSheet : BottomSheetDialogFragment() {

    interface FilterListener {
        fun onFiltersApplied(filTerList: ArrayList<FilterItem>)
    }

    private var listener: FilterListener? = null
    private val filters = ArrayList<FilterItem>()

    fun setFilterListener(listener: FilterListener) {
        this.listener = listener
    }

    fun setFilters(filters: ArrayList<FilterItem>) {
        // Only the list is copied: the FilterItem objects stay the caller's, so ticks change them
        // at once, even if the sheet is closed without Apply.
        this.filters.clear()
        this.filters.addAll(filters)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // ranges keep the bounds the screen set; only option filters are offered here
        for (filter in filters.filterNot { it.type.equals("range", true) }) {
            list.addView(TextView(context).apply { text = filter.title })
            filter.options?.forEach { option ->
                list.addView(CheckBox(context).apply {
                    text = option.name
                    isChecked = filter.selectedItems.containsKey(option.id)
                    setOnCheckedChangeListener { _, checked ->
                        if (checked) filter.selectedItems[option.id] = option.name else filter.selectedItems.remove(option.id)
                    }
                })
            }
        }
        list.addView(Button(context).apply {
            text = getString(R.string.apply)
            setOnClickListener {
                // A fresh list is handed over, so a later setFilters, which clears this sheet's
                // own list, leaves the listener's copy intact.
                listener?.onFiltersApplied(ArrayList(this@GenericFilterBottomSheet.filters))
                dismiss()
            }
        })
        return ScrollView(context).apply { addView(list) }
    }
}
