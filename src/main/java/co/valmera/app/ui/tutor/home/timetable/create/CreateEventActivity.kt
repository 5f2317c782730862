/*
 * A form screen that creates a timetable event, or edits one when the intent's PARAM_IS_UPDATING
 * extra is true. The user names the event, picks batches through SelectMultiItemActivity, and
 * picks a date and then a time. Both pickers write into the shared calendar field, which
 * submitEvent formats as the event timestamp. The injected EventPresenter fetches batches, checks
 * times, and sends the create or update. Its results come back through the CourseDetailView
 * callbacks, and the created and updated callbacks close the screen with RESULT_OK.
 */
package co.valmera.app.ui.tutor.home.timetable.create

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.multiitemselector.SelectMultiItemActivity
import co.valmera.app.databinding.ActivityCreateEventBinding
import events.CourseDetailView
import events.EventPresenter
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import javax.inject.Inject
import mc.DatePickerFragment
import mc.TimePickerFragment
import utils.DateUtils2

class CreateEventActivity : BaseActivity(), CourseDetailView {

    lateinit var binding: ActivityCreateEventBinding

    @Inject
    lateinit var presenter: EventPresenter<CourseDetailView>

    /**
     * This stays null until batches are first delivered. Whether it is null decides if a tap on
     * the batch field fetches batches or opens the selector straight away.
     */
    var selectedBatches: ArrayList<BatchBaseModel>? = null
    /**
     * Holds the chosen date and time. It starts at the current moment, and in edit mode it is set
     * from the intent's date and time extras.
     */
    var calendar: Calendar = Calendar.getInstance()
    /**
     * This stays 0 unless editing, and it is passed only to presenter.updateEvent.
     */
    var eventId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCreateEventBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The presenter is lateinit and is attached to this view here. This happens before
        // initViews sets up any handler that calls the presenter.
        injectDependencies()
        initViews()
    }

    fun injectDependencies() {
        appComponent.inject(this)
        presenter.onAttach(this)
    }

    fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)

        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(R.string.create_event)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun initViews() {
        setupToolbar()

        // Edit mode needs all five extras. The batch field is filled, disabled and greyed, because
        // updateEvent takes no batches.
        if (intent.getBooleanExtra("PARAM_IS_UPDATING", false)) {
            if (intent.hasExtra("PARAM_BATCH_NAME") &&
                    intent.hasExtra("PARAM_EVENT_NAME") &&
                    intent.hasExtra("PARAM_EVENT_DATE") &&
                    intent.hasExtra("PARAM_EVENT_TIME") &&
                    intent.hasExtra("PARAM_EVENT_ID")
            ) {
                binding.tvSelectBatch.setText(intent.getStringExtra("PARAM_BATCH_NAME"))
                binding.tvSelectBatch.isEnabled = false
                binding.tvSelectBatch.setTextColor(ContextCompat.getColor(this, R.color.colorSecondaryText))

                binding.etEventName.setText(intent.getStringExtra("PARAM_EVENT_NAME"))

                eventId = intent.getIntExtra("PARAM_EVENT_ID", 0)

                val simpleDateFormat: DateFormat = SimpleDateFormat(DateUtils2.getDateTimePattern(), Locale.getDefault())
                try {
                    // The date and time extras are joined through the
                    // comma_separated_full_date_time format and parsed with the DateUtils2
                    // pattern. On a parse error, calendar stays at the current moment and the time
                    // label keeps its text.
                    val fullDate = String.format(getString(R.string.comma_separated_full_date_time),
                            intent.getStringExtra("PARAM_EVENT_DATE"), intent.getStringExtra("PARAM_EVENT_TIME"))
                    val date = simpleDateFormat.parse(fullDate)
                    calendar.time = date
                    binding.tvSelectTime.text = DateUtils2.formatDateTime(calendar.time.time)
                } catch (exception: ParseException) {
                    exception.printStackTrace()
                }
            } else {
                // Returning here skips setupClickListeners, so the batch field, time field and
                // Done button do not respond.
                showToast(getString(R.string.error_editing))
                return
            }
        }

        setupClickListeners()
    }

    fun setupClickListeners() {
        binding.tvSelectBatch.setOnClickListener {
            onBatchFieldClicked()
        }

        binding.btnDone.setOnClickListener {
            submitEvent()
        }

        binding.tvSelectTime.setOnClickListener {
            showDatePicker()
        }
    }

    /**
     * The first tap asks the presenter for batches. Once onBatchesSelected has stored a list, taps
     * open the selector with that list directly.
     */
    fun onBatchFieldClicked() {
        if (selectedBatches != null) {
            openBatchSelector()
        } else {
            presenter.fetchBatches()
        }
    }

    /**
     * The checks run in the order name, batch, time, and only the first failure is shown. The
     * batch check passes when the label no longer reads select_batch, as in edit mode, or when
     * batches were delivered. The time check needs a picker or the edit-mode parse to have changed
     * the label from select_time. The timestamp is calendar formatted as yyyy-MM-dd HH:mm:ss, so 2
     * PM gives 14:00:00 after the date.
     */
    fun submitEvent() {
        if (!TextUtils.isEmpty(binding.etEventName.text)) {
            if (binding.tvSelectBatch.text.toString() != getString(R.string.select_batch) || selectedBatches != null) {
                if (binding.tvSelectTime.text.toString() != getString(R.string.select_time)) {
                    val eventName = binding.etEventName.text.toString()
                    val eventTimestamp = DateUtils2.formatDate(calendar.time, "yyyy-MM-dd HH:mm:ss")

                    if (intent.getBooleanExtra("PARAM_IS_UPDATING", false)) {
                        presenter.updateEvent(eventId, eventTimestamp, eventName, binding.notifyToggle.isChecked)
                    } else {
                        presenter.createEvent(eventName, selectedBatches, eventTimestamp, binding.notifyToggle.isChecked)
                    }
                } else {
                    showSnackbar(getString(R.string.select_event_time))
                }
            } else {
                showSnackbar(getString(R.string.select_batch_exclamation))
            }
        } else {
            showSnackbar(getString(R.string.name_cannot_be_empty))
        }
    }

    /**
     * The picker opens at the calendar's hour and minute. If the presenter calls the picked time
     * invalid, a toast appears and the picker reopens. This repeats until a valid time is picked
     * or the dialog is dismissed, and the date set just before is kept either way.
     */
    fun showTimePicker() {
        val timePickerFragment = TimePickerFragment()
        timePickerFragment.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false)
        timePickerFragment.setOnTimeSetListener { hour, minute ->
                        if (!presenter.isTimeInvalid(calendar, hour, minute)) {
                            calendar.set(Calendar.HOUR_OF_DAY, hour)
                            calendar.set(Calendar.MINUTE, minute)
                            binding.tvSelectTime.text = DateUtils2.formatDateTime(calendar.time.time)
                        } else {
                            showToast(getString(R.string.event_time_after_current_time))
                            showTimePicker()
                        }
        }
        timePickerFragment.show(supportFragmentManager, TimePickerFragment.TAG)
    }

    fun showDatePicker() {
        val datePickerFragment = DatePickerFragment()
        datePickerFragment.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        // Days before today cannot be chosen. The time of day is checked separately in
        // showTimePicker.
        datePickerFragment.setMinDate(Calendar.getInstance().timeInMillis)
        datePickerFragment.setOnDateSetListener { year, month, day ->
            calendar.set(Calendar.YEAR, year)
            calendar.set(Calendar.MONTH, month)
            // The calendar's date is already changed here, before the time picker opens. It stays
            // changed even if the time picker is dismissed.
            calendar.set(Calendar.DATE, day)
            showTimePicker()
        }
        datePickerFragment.show(supportFragmentManager, DatePickerFragment.TAG)
    }

    /**
     * Shows the same message whatever isCreated and isNotificationSent hold, then returns
     * RESULT_OK to the caller.
     */
    override fun onEventCreated(isCreated: Boolean, isNotificationSent: Boolean?) {
        showToast(getString(R.string.event_created_successfully))
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun onEventUpdated() {
        showToast(getString(R.string.event_updated_successfully))
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    /**
     * Stores the list and opens the selector with it. Later taps on the batch field reuse this
     * list instead of fetching again.
     */
    override fun onBatchesSelected(batches: ArrayList<BatchBaseModel>?) {
        selectedBatches = batches
        openBatchSelector()
    }

    /**
     * The whole current list goes out under param_selectable_list with request code 1234, and
     * onActivityResult matches on that code.
     */
    fun openBatchSelector() {
        val intent = Intent(this, SelectMultiItemActivity::class.java)
        intent.putParcelableArrayListExtra("param_selectable_list", selectedBatches)
        startActivityForResult(intent, 1234)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only an OK result that carries data replaces selectedBatches with the PARAM_ITEMS list
        // and shows the names text built by the presenter. A cancel keeps the earlier choice.
        if (requestCode == 1234 && resultCode == Activity.RESULT_OK && data != null) {
            selectedBatches = data.getParcelableArrayListExtra("PARAM_ITEMS")
            binding.tvSelectBatch.setText(presenter.getBatchNames(selectedBatches))
        }
    }

    override fun onNoBatchSelected() {
        showSnackbarRes(R.string.select_batch_exclamation)
    }

    /**
     * Up finishes the activity directly instead of going through back handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object
}
