/*
 * Keeps the chosen start and end as hour:minute:00 strings in two fields. Each field is filled by
 * a TimePickerFragment opened from its row and shown formatted by StringUtils2. Save checks that
 * both are set, then posts the day, start and end for the batch id in the intent.
 */
package co.valmera.app.ui.tutor.createclass

import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.data.model.days.Day
import co.valmera.app.databinding.ActivityCreateClassBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.data.network.retrofit.RetrofitException
import com.google.gson.JsonObject
import mc.TimePickerFragment
import mj.StringUtils2

/**
 * Adds a weekly class to a batch on the day the schedule's tab preselects (PARAM_DAY_SELECTED):
 * a start and an end time, then Save. RESULT_OK tells the schedule to reload.
 */
class CreateClassActivity : BaseActivity() {

    private lateinit var binding: ActivityCreateClassBinding
    /**
     * Null until picked; the stored value also presets the picker, so reopening it shows the last
     * choice.
     */
    private var startTime: String? = null
    private var endTime: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCreateClassBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = intent.getStringExtra("PARAM_BATCH_NAME")
        binding.tvDay.text = intent.getStringExtra("PARAM_DAY_SELECTED_STR")
        binding.llStartTime.setOnClickListener {
            pickTime(startTime) { time -> startTime = time; binding.tvStartTime.text = StringUtils2.getFormattedTime(time) }
        }
        binding.llEndTime.setOnClickListener {
            pickTime(endTime) { time -> endTime = time; binding.tvEndTime.text = StringUtils2.getFormattedTime(time) }
        }
        binding.btnSave.setOnClickListener { createClass() }
    }

    private fun pickTime(current: String?, onPicked: (String) -> Unit) {
        val picker = TimePickerFragment()
        // Day.getHour and Day.getMinute read the preset from the stored string, which is null on
        // the first pick.
        picker.setTime(Day.getHour(current), Day.getMinute(current), false)
        // Hour and minute each pass through addLeadingZero, and the seconds are always written as
        // 00.
        picker.setOnTimeSetListener { hour, minute ->
            onPicked("${StringUtils2.addLeadingZero(hour.toString())}:${StringUtils2.addLeadingZero(minute.toString())}:00")
        }
        picker.show(supportFragmentManager, TimePickerFragment.TAG)
    }

    private fun createClass() {
        // Both times must be picked; otherwise a toast is shown and nothing is sent.
        if (startTime == null || endTime == null) {
            showToastRes(R.string.select_start_end_time)
            return
        }
        val body = JsonObject()
        // -1 is sent for the day and for the batch id when the intent lacks them.
        body.addProperty("day", intent.getIntExtra("PARAM_DAY_SELECTED", -1))
        body.addProperty("start", startTime)
        body.addProperty("end", endTime)
        // On failure only a RetrofitException yields a message; any other error passes null to
        // onError.
        dataManager.createClassTiming(dataManager.accessToken, intent.getIntExtra("PARAM_BATCH_ID", -1), body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                showToastRes(R.string.class_uploaded_successfully)
                setResult(RESULT_OK)
                finish()
            }, { error -> onError((error as? RetrofitException)?.getErrorMessage()) })
    }
}
