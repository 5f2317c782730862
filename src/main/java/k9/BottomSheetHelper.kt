/*
 * Shows a list of options in a bottom sheet fragment and passes the tapped option to the listener,
 * together with the position string given to showOptions. Only one sheet is kept: showOptions
 * dismisses the previous one before showing a new one. OptionsSheet builds its rows in code from
 * the items the helper sets before showing it.
 */
package k9

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import jc.ViewUtils

/** Shows a list of options in a bottom sheet and tells the listener which one was tapped. */
class BottomSheetHelper(
    private val fragmentManager: androidx.fragment.app.FragmentManager,
    private val listener: BottomSheetListener
) {
    /**
     * The sheet last shown, or null once dismissed.
     */
    private var sheet: OptionsSheet? = null

    fun showOptions(items: ArrayList<MyBottomSheetDTO>, position: String?) {
        dismiss()
        sheet = OptionsSheet().also {
            it.items = items
            // position is captured here, so the listener learns which tag the tap belongs to.
            it.onSelected = { item -> listener.onBottomSheetItemSelected(item, position) }
            it.show(fragmentManager, OptionsSheet.TAG)
        }
    }

    fun dismiss() {
        // Only a sheet still attached is dismissed; one already gone is simply forgotten.
        sheet?.takeIf { it.isAdded }?.dismissAllowingStateLoss()
        sheet = null
    }

    /** The sheet: one row per option, its icon before its text. */
    class OptionsSheet : BottomSheetDialogFragment() {
        companion object {
            const val TAG = "OptionsSheet"
        }

        /**
         * Set by the helper before show; onCreateView reads them once to build the rows.
         */
        var items: List<MyBottomSheetDTO> = emptyList()
        var onSelected: ((MyBottomSheetDTO) -> Unit)? = null

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val list = LinearLayout(requireContext())
            list.orientation = LinearLayout.VERTICAL
            // The same 16dp value pads each row and separates its icon from its text.
            val padding = ViewUtils.dpToPx(16f)
            for (item in items) {
                val row = TextView(requireContext())
                row.text = item.title
                row.gravity = Gravity.CENTER_VERTICAL
                row.compoundDrawablePadding = padding
                row.setPadding(padding, padding, padding, padding)
                // The icon is the start drawable at its intrinsic size; the zeros leave the other
                // sides empty.
                row.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0)
                // A tap only calls onSelected; the sheet does not close itself here.
                row.setOnClickListener { onSelected?.invoke(item) }
                list.addView(row)
            }
            return list
        }
    }
}
