/*
 * Lets the user pick a free test's start and end time in a bottom sheet built in code. Each time
 * row opens a date picker and then a time picker. The chosen moment, as epoch milliseconds, is
 * formatted, shown in its row and passed with its text to the TestTimelineView straight away. Done
 * only closes the sheet, so no result waits on it.
 */
package bottomsheet

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import utils.DateUtils2
import java.util.Calendar

/**
 * Picks a free test's start and end time: each row opens a date and then a time picker, and the
 * chosen time goes to the screen at once. The texts passed in are the times already chosen.
 */
class FreeTestTimeBottomSheet(
    private val timelineView: TestTimelineView,
    private val startDate: String,
    private val endDate: String
) : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            // setPadding takes pixels, so these gaps do not scale with screen density.
            setPadding(48, 48, 48, 48)
        }
        // The rows keep these views so each listener can overwrite its own text with the new
        // choice.
        val tvStart = row(layout, R.string.start_time, startDate)
        val tvEnd = row(layout, R.string.end_time, endDate)
        tvStart.setOnClickListener {
            pickTime { time ->
                val text = DateUtils2.formatEpochTime(time) ?: ""
                // A null from the formatter shows as empty text, and that empty text is still
                // passed on with the millis.
                tvStart.text = text
                timelineView.onStartTimeSelected(text, time)
            }
        }
        tvEnd.setOnClickListener {
            pickTime { time ->
                val text = DateUtils2.formatEpochTime(time) ?: ""
                tvEnd.text = text
                timelineView.onEndTimeSelected(text, time)
            }
        }
        TextView(requireContext()).apply {
            id = R.id.btn_done
            setText(R.string.done)
            setPadding(0, 32, 0, 0)
            setOnClickListener { dismiss() }
            layout.addView(this)
        }
        return layout
    }

    /** A label and, under it, the chosen time (or "select time"); the time's view is returned. */
    private fun row(layout: LinearLayout, labelRes: Int, value: String): TextView {
        layout.addView(TextView(requireContext()).apply { setText(labelRes) })
        return TextView(requireContext()).apply {
            text = value.ifEmpty { getString(R.string.select_time) }
            setPadding(0, 16, 0, 32)
            layout.addView(this)
        }
    }

    /** A date, then a time of that day, as epoch milliseconds. */
    private fun pickTime(onPicked: (Long) -> Unit) {
        // Starts at now, so both pickers open on today's date and the current hour and minute.
        val calendar = Calendar.getInstance()
        DatePickerDialog(requireContext(), { _, year, month, day ->
            calendar.set(year, month, day)
            // The time picker opens only after a date is set; cancelling either dialog calls
            // nothing. The last argument, false, asks for a 12-hour clock.
            TimePickerDialog(requireContext(), { _, hour, minute ->
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                // Seconds and milliseconds are zeroed so the result lands on the minute: hour 14
                // and minute 5 give 14:05:00.000 local time on the chosen day.
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                onPicked(calendar.timeInMillis)
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show()
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }
}
