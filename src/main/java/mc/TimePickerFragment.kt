/*
 * Call setTime and set the listener before show; onCreateDialog builds a TimePickerDialog from
 * these fields. hour is 0–23 whatever is24HourView says, since that flag only changes how the
 * picker displays. The listener receives hour and minute in the same 24-hour form.
 */
package mc

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/** The system time picker in a dialog fragment: opens on the time set, calls back the one picked. */
class TimePickerFragment : DialogFragment() {

    companion object {
        const val TAG = "TimePickerFragment"
    }

    private var hour = 0
    private var minute = 0
    private var is24HourView = false
    private var listener: ((Int, Int) -> Unit)? = null

    fun setTime(hour: Int, minute: Int, is24HourView: Boolean) {
        this.hour = hour
        this.minute = minute
        this.is24HourView = is24HourView
    }

    fun setOnTimeSetListener(listener: (hour: Int, minute: Int) -> Unit) {
        this.listener = listener
    }

    /**
     * With no listener set, the picked time is dropped.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        TimePickerDialog(requireContext(), { _, h, m -> listener?.invoke(h, m) }, hour, minute, is24HourView)
}
