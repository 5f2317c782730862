/*
 * Builds its list in code: a title, then one tappable row per option. A tap sends the option's
 * text to the test timeline view and closes the sheet. The row whose text equals the current
 * attempts is marked selected.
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

/** Picks how many times a free test may be attempted (or unlimited); the pick goes to the screen and the sheet closes. */
class FreeTestCountBottomSheet(
    private val timelineView: TestTimelineView,
    private val attempts: String?
) : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
        }
        layout.addView(TextView(requireContext()).apply { setText(R.string.no_of_attempts) })
        (listOf("1", "2", "3", "5", "10") + getString(R.string.unlimited)).forEach { option ->
            TextView(requireContext()).apply {
                text = option
                // Matching is by text, so the unlimited row is selected only when attempts equals
                // that localized string exactly.
                isSelected = option == attempts
                setPadding(0, 24, 0, 24)
                setOnClickListener {
                    timelineView.setAttempts(option)
                    dismiss()
                }
                layout.addView(this)
            }
        }
        return layout
    }
}
