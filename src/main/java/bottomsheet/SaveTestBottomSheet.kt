/*
 * Shows a one-message bottom sheet after a free test is saved, with isEdit picking which message.
 * Its OK view closes the sheet and then calls closeScreen, so the listener leaves the screen
 * beneath.
 */
package bottomsheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Says a free test was imported (or its edit saved); OK closes the screen behind it. */
class SaveTestBottomSheet(
    private val listener: SaveSheetListener,
    private val isEdit: Boolean
) : BottomSheetDialogFragment() {

    /**
     * Implemented by the screen that opens the sheet; closeScreen is called once per OK press.
     */
    interface SaveSheetListener {
        fun closeScreen()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
        }
        layout.addView(TextView(requireContext()).apply {
            id = R.id.tv_message
            setText(if (isEdit) R.string.test_updated_successfully else R.string.test_imported_successfully)
        })
        layout.addView(TextView(requireContext()).apply {
            id = R.id.btn_done
            setText(R.string.ok)
            // Padding in pixels puts a gap above the OK text.
            setPadding(0, 32, 0, 0)
            setOnClickListener {
                dismiss()
                listener.closeScreen()
            }
        })
        return layout
    }
}
