/*
 * Values are set through the setters before show. onCreateDialog builds a DatePickerDialog from
 * them, applying the minimum, maximum and title only when set. The month is zero-based, as in
 * DatePickerDialog and Calendar, and the listener receives the picked year, month and day in that
 * form.
 */
package mc

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/** The system date picker in a dialog fragment: opens on the date set, calls back the one picked. */
class DatePickerFragment : DialogFragment() {

    companion object {
        const val TAG = "DatePickerFragment"
    }

    private var year = 0
    private var month = 0
    private var day = 0
    /**
     * Both bounds are milliseconds since the epoch, the unit DatePicker takes; null means no
     * bound.
     */
    private var minDate: Long? = null
    private var maxDate: Long? = null
    private var listener: ((Int, Int, Int) -> Unit)? = null

    /** The dialog's title, when set. */
    var title: String? = null

    fun setDate(year: Int, month: Int, day: Int) {
        this.year = year
        this.month = month
        this.day = day
    }

    fun setMinDate(minDate: Long) {
        this.minDate = minDate
    }

    fun setMaxDate(maxDate: Long) {
        this.maxDate = maxDate
    }

    fun setOnDateSetListener(listener: (year: Int, month: Int, day: Int) -> Unit) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog's own callback only forwards to the listener; with no listener set, picking a
        // date does nothing.
        val dialog = DatePickerDialog(requireContext(), { _, y, m, d -> listener?.invoke(y, m, d) }, year, month, day)
        minDate?.let { dialog.datePicker.minDate = it }
        title?.let { dialog.setTitle(it) }
        maxDate?.let { dialog.datePicker.maxDate = it }
        return dialog
    }
}
