/*
 * Sets a test's timings in one of two layouts. An ordinary test takes a date and a time. A library
 * test, an online test of the CLP_CMS or TB_CMS kind, takes start, end and result date-times, a
 * result switch and a number of attempts. Every pick is kept in a field and reported at once to
 * the Listener host. Submit only checks that the required values are present and then calls
 * onTimingsSubmitted. Starting values come from the arguments built by newInstance.
 */
package gh

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.databinding.FragmentTestTimingsBinding
import d9.BaseFragment
import mc.DatePickerFragment
import mc.TimePickerFragment
import utils.AppConstants
import utils.DateUtils2
import java.util.Calendar

/**
 * The wizard's timing step: a date and a time for an offline test or an online deadline; start,
 * end and result times and the attempts for a library test.
 */
class TestTimingsFragment : BaseFragment() {

    /**
     * The host activity implements this. Each setter receives a value the moment it is picked, and
     * onTimingsSubmitted follows only a Submit that passes the checks.
     */
    interface Listener {
        fun setDateCalendar(dateCalendar: Calendar)
        fun setTimeCalendar(timeCalendar: Calendar)
        fun setStartTimeCalendar(startTimeCalendar: Calendar)
        fun setEndTimeCalendar(endTimeCalendar: Calendar)
        fun setResultTimeCalendar(resultTimeCalendar: Calendar)
        fun setResultCheck(resultCheck: Int)
        fun setNumberOfAttempts(numberOfAttempts: Long)
        fun onTimingsSubmitted()
    }

    companion object {
        const val TAG = "TestTimingsFragment"

        /**
         * The Calendars travel as Serializable arguments; any of them may be null when that value
         * has not been chosen yet.
         */
        fun newInstance(batch: BatchBaseModel?, test: TestBaseModel?, dateCalendar: Calendar?, timeCalendar: Calendar?,
                        startTimeCalendar: Calendar?, endTimeCalendar: Calendar?, resultTimeCalendar: Calendar?,
                        isEditMode: Boolean) = TestTimingsFragment().apply {
            arguments = Bundle().apply {
                putParcelable("param_batch_details", batch)
                putParcelable("param_test", test)
                putSerializable("param_date", dateCalendar)
                putSerializable("param_time", timeCalendar)
                putSerializable("param_start_time", startTimeCalendar)
                putSerializable("param_end_time", endTimeCalendar)
                putSerializable("param_result_time", resultTimeCalendar)
                putBoolean("param_is_edit", isEditMode)
            }
        }
    }

    private lateinit var binding: FragmentTestTimingsBinding
    private var listener: Listener? = null
    private var date: Calendar? = null
    private var time: Calendar? = null
    private var startTime: Calendar? = null
    private var endTime: Calendar? = null
    private var resultTime: Calendar? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the host doesn't implement Listener, this is null and every report is silently
        // dropped.
        listener = context as? Listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentTestTimingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun initViews(view: View) {
        val test = arguments?.getParcelable<TestBaseModel>("param_test")
        date = arguments?.getSerializable("param_date") as? Calendar
        time = arguments?.getSerializable("param_time") as? Calendar
        startTime = arguments?.getSerializable("param_start_time") as? Calendar
        endTime = arguments?.getSerializable("param_end_time") as? Calendar
        resultTime = arguments?.getSerializable("param_result_time") as? Calendar
        // Chooses the layout: this is true only for an online test whose onlineTestType is CLP_CMS
        // or TB_CMS. A null test counts as an ordinary one.
        val isLibraryTest = test?.testType == AppConstants.TestCategory.Online.value &&
                (test.onlineTestType == AppConstants.OnlineTestType.CLP_CMS.value || test.onlineTestType == AppConstants.OnlineTestType.TB_CMS.value)
        binding.layoutDateTime.visibility = if (isLibraryTest) View.GONE else View.VISIBLE
        binding.layoutCms.visibility = if (isLibraryTest) View.VISIBLE else View.GONE

        date?.let { binding.tvDate.text = DateUtils2.formatDate(it.timeInMillis) }
        // The hh:mm a pattern gives a 12-hour time, so 14:30 shows as 02:30 PM.
        time?.let { binding.tvTime.text = DateUtils2.formatDate(it.time, "hh:mm a") }
        binding.tvDate.setOnClickListener {
            pickDate(date) { picked ->
                date = picked
                binding.tvDate.text = DateUtils2.formatDate(picked.timeInMillis)
                listener?.setDateCalendar(picked)
            }
        }
        binding.tvTime.setOnClickListener {
            pickTime(time ?: Calendar.getInstance()) { picked ->
                time = picked
                binding.tvTime.text = DateUtils2.formatDate(picked.time, "hh:mm a")
                listener?.setTimeCalendar(picked)
            }
        }
        // Values from the arguments show at once; a null value leaves the layout's own text in
        // place.
        showDateTime(binding.tvStartTime, startTime)
        showDateTime(binding.tvEndTime, endTime)
        showDateTime(binding.tvResultTime, resultTime)
        binding.tvStartTime.setOnClickListener {
            pickDateTime(startTime) { startTime = it; showDateTime(binding.tvStartTime, it); listener?.setStartTimeCalendar(it) }
        }
        binding.tvEndTime.setOnClickListener {
            pickDateTime(endTime) { endTime = it; showDateTime(binding.tvEndTime, it); listener?.setEndTimeCalendar(it) }
        }
        binding.tvResultTime.setOnClickListener {
            pickDateTime(resultTime) { resultTime = it; showDateTime(binding.tvResultTime, it); listener?.setResultTimeCalendar(it) }
        }
        // Checked only when the test's resultCheck equals YES; the listener hears only later
        // changes, not this starting value.
        binding.cbResultCheck.isChecked = test?.resultCheck == AppConstants.YesNo.YES.value
        binding.cbResultCheck.setOnCheckedChangeListener { _, checked ->
            listener?.setResultCheck(if (checked) AppConstants.YesNo.YES.value else AppConstants.YesNo.NO.value)
        }
        binding.etAttempts.setText(test?.numberOfAttempts?.toString())
        binding.btnSubmit.setOnClickListener {
            // A library test needs start and end times, while its result time is optional; an
            // ordinary test needs both a date and a time. Any missing value stops Submit with a
            // toast.
            if (isLibraryTest) {
                if (startTime == null || endTime == null) {
                    showToastRes(R.string.please_select_date_and_time)
                    return@setOnClickListener
                }
                // The attempts text is sent only when it parses as a whole number: "3" sends 3,
                // while a blank field or "three" sends nothing and Submit still goes ahead.
                binding.etAttempts.text.toString().toLongOrNull()?.let { listener?.setNumberOfAttempts(it) }
            } else if (date == null || time == null) {
                showToastRes(R.string.please_select_date_and_time)
                return@setOnClickListener
            }
            listener?.onTimingsSubmitted()
        }
    }

    private fun showDateTime(view: TextView, calendar: Calendar?) {
        calendar?.let { view.text = DateUtils2.formatDateTime(it.timeInMillis) }
    }

    private fun pickDate(current: Calendar?, onPicked: (Calendar) -> Unit) {
        val shown = current ?: Calendar.getInstance()
        val picker = DatePickerFragment()
        picker.setDate(shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH))
        // The result keeps the current time of day, because only year, month and day are set on a
        // fresh Calendar. The month goes in and out in Calendar's zero-based form, so March is 2
        // both ways.
        picker.setOnDateSetListener { year, month, day ->
            onPicked(Calendar.getInstance().apply { set(year, month, day) })
        }
        picker.show(childFragmentManager, DatePickerFragment.TAG)
    }

    private fun pickTime(current: Calendar, onPicked: (Calendar) -> Unit) {
        val picker = TimePickerFragment()
        picker.setTime(current.get(Calendar.HOUR_OF_DAY), current.get(Calendar.MINUTE), false)
        // The result carries today's date with the chosen hour and minute; its seconds are those
        // of the moment of picking.
        picker.setOnTimeSetListener { hour, minute ->
            onPicked(Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
            })
        }
        picker.show(childFragmentManager, TimePickerFragment.TAG)
    }

    /** A date, then a time on it. */
    private fun pickDateTime(current: Calendar?, onPicked: (Calendar) -> Unit) {
        // The time picker opens at current's time if there is one, or else at the time the date
        // was picked, since pickDate's result holds the moment it was made. Picking 5 March and
        // then 14:30 gives 5 March 14:30: the day comes from the date result, and only hour and
        // minute are copied from the time result.
        pickDate(current) { day ->
            pickTime(current ?: day) { hour ->
                day.set(Calendar.HOUR_OF_DAY, hour.get(Calendar.HOUR_OF_DAY))
                day.set(Calendar.MINUTE, hour.get(Calendar.MINUTE))
                // The same Calendar object goes to the caller, which stores it in a field and also
                // passes it to the listener.
                onPicked(day)
            }
        }
    }
}
