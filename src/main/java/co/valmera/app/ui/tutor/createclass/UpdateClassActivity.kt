/*
 * Lets the user edit one timing of a batch's class, either a one-time class with its own name and
 * date or a recurring slot with a subject. onCreate reads the batch and timing extras, gives the
 * batch details to the presenter, wires the click listeners and fills the form through
 * populateTiming. Date and time pickers and SelectActivity send their choices back into the
 * presenter or the labels. Save runs validateInputs and then presenter.updateClassTiming, and the
 * presenter's onUpdateSuccess callback ends the screen with RESULT_OK.
 */
package co.valmera.app.ui.tutor.createclass

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.batch.overview.Timing
import co.valmera.app.data.model.days.Day
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.createbatch.selectitem.SelectActivity
import analytics.Analytics
import jc.ViewUtils
import co.valmera.app.databinding.UpdateClassBinding
import mc.DatePickerFragment
import mc.TimePickerFragment
import utils.AppConstants.AddOptionType
import utils.AppConstants.FlagValue
import utils.DateUtils2
import mj.StringUtils2
import zg.ClassUpdatePresenter
import zg.ClassUpdateView
import java.util.Calendar
import javax.inject.Inject

class UpdateClassActivity : BaseActivity(), ClassUpdateView {

    /**
     * Assigned in onCreate from the PARAM_TIMING extra. Its isOneTimeClass flag decides which rows
     * populateTiming shows and which payload updateClass sends.
     */
    lateinit var timing: Timing

    lateinit var binding: UpdateClassBinding

    /**
     * Assigned only after onCreate's extras check passes. It goes into analytics, into the faculty
     * picker's option id and into presenter.setBatchDetails.
     */
    lateinit var batchCode: String

    /**
     * Stays -1 when PARAM_COURSE_ID is absent. buildEventParams reports it only when batchId is
     * -1.
     */
    var courseId: Int = -1

    var batchId: Int = -1

    var batchOwnerId: Int = -1

    /**
     * This and batchOwnerName are forwarded to presenter.setBatchDetails together with batchCode.
     */
    var batchOwnerUid: Int = -1

    var batchOwnerName: String = ""

    companion object

    /**
     * Filled by getAppComponent().inject in injectDependencies, so it must not be touched before
     * that call.
     */
    @field:Inject
    lateinit var presenter: ClassUpdatePresenter<ClassUpdateView>

    /**
     * These presenter callbacks need no UI work on this screen and are left empty.
     */
    override fun onTimingsLoaded() {
    }

    override fun onSubjectsLoaded() {
    }

    override fun onFacultiesLoaded() {
    }

    /**
     * Runs after the presenter reports a successful save. It logs the analytics event, returns
     * RESULT_OK with an empty Intent so the caller can react, and closes the screen.
     */
    override fun onUpdateSuccess() {
        var params = buildEventParams()
        Analytics.logEvent("Timetable_edit class save click", params, this)
        showToastRes(R.string.class_uploaded_successfully)
        val intent = Intent()
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onLoadingDone() {
    }

    /**
     * Builds analytics parameters. With batchId 42 and code "AB" it gives {BatchId=42,
     * BatchCode="AB"}. Only when batchId is -1 does it give {CourseId=courseId} instead. tutorId
     * is added only when presenter.isTutor() is true.
     */
    fun buildEventParams(): HashMap<String, Any> {

        var params = hashMapOf<String, Any>()

        if (batchId != -1) {
            params["BatchId"] = batchId
            params["BatchCode"] = batchCode
        } else {
            params["CourseId"] = courseId
        }

        if (presenter.isTutor()) {
            params["tutorId"] = presenter.dataManager.getTutorId()
        }

        return params
    }

    /**
     * Builds a 24-hour "hour:minute:00" string, with each part passed through addLeadingZero. The
     * presenter stores that raw string, which the pickers and isEndTimeAfterStartTime later read,
     * while the label shows the getFormattedTime version.
     */
    private fun onStartTimeSet(hour: Int, minute: Int) {
        var startTime = "${StringUtils2.addLeadingZero(hour.toString())}:${StringUtils2.addLeadingZero(minute.toString())}:00"
        presenter.updateStartTime(startTime)
        var startTimeFormatted = StringUtils2.getFormattedTime(startTime)
        binding.tvStartDate.setText(startTimeFormatted)
    }

    /**
     * Same as onStartTimeSet, but it writes the presenter's end time and the end label.
     */
    private fun onEndTimeSet(hour: Int, minute: Int) {
        var endTime = "${StringUtils2.addLeadingZero(hour.toString())}:${StringUtils2.addLeadingZero(minute.toString())}:00"
        presenter.updateEndTime(endTime)
        var endTimeFormatted = StringUtils2.getFormattedTime(endTime)
        binding.tvEndDate.setText(endTimeFormatted)
    }

    /**
     * The picker opens on today, and its minimum date is the current moment, so past days cannot
     * be chosen. The same Calendar is handed to onDateSet and changed there.
     */
    private fun onDateClick(view: View) {
        val calendar = Calendar.getInstance()
        val datePickerFragment = DatePickerFragment()
        datePickerFragment.setDate(
            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        datePickerFragment.setMinDate(Calendar.getInstance().timeInMillis)
        datePickerFragment.setOnDateSetListener { year, month, day ->
            onDateSet(calendar, year, month, day)
        }
        datePickerFragment.show(supportFragmentManager, DatePickerFragment.TAG)
    }

    /**
     * Only the label changes here. The date reaches the presenter on save, when updateClass reads
     * tvSelectDate's display-formatted text.
     */
    private fun onDateSet(calendar: Calendar, year: Int, month: Int, day: Int) {
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DAY_OF_MONTH, day)
        binding.tvSelectDate.setText(DateUtils2.formatDate(calendar.time, DateUtils2.DISPLAY_DATE_FORMAT))
    }

    /**
     * Sends the presenter's current subject list and selection to SelectActivity. Request code
     * 1234 is shared with the faculty picker, so onActivityResult tells the two apart by the
     * returned param_add_option_type extra.
     */
    private fun onSubjectClick(view: View?) {
        Intent(this, SelectActivity::class.java).also {
            it.putParcelableArrayListExtra(
                "param_selectable_list",
                presenter.getSubjectList()
            )
            it.putExtra("param_selected_item", presenter.getSelectedSubject())
            it.putExtra("param_add_option_type", AddOptionType.Subject)
            it.putExtra("param_add_option_id", batchId)
            it.putExtra("PARAM_ADD_SUBJECT_KEY", "batchId")
            it.putExtra("PARAM_COURSE_KEY", courseId)
        }.also { startActivityForResult(it, 1234) }
    }

    /**
     * Unlike the subject picker, this passes batchCode (a String) as the option id and sends no
     * course extras.
     */
    private fun onFacultyClick(view: View?) {
        Intent(this, SelectActivity::class.java).also {
            it.putParcelableArrayListExtra(
                "param_selectable_list",
                presenter.getFacultyList()
            )
            it.putExtra("param_selected_item", presenter.getSelectedFaculty())
            it.putExtra("param_add_option_type", AddOptionType.Faculty)
            it.putExtra("param_add_option_id", batchCode)
        }.also { startActivityForResult(it, 1234) }
    }

    private fun onSaveClick(view: View) {
        updateClass()
    }

    private fun onStartTimeClick(view: View?) {
        showStartTimePicker()
    }

    private fun onEndTimeClick(view: View?) {
        showEndTimePicker()
    }

    /**
     * Does nothing unless validation passes. A one-time class sends its classId with the name and
     * date text shown on screen. A recurring slot sends no name or date and the NO flag.
     */
    fun updateClass() {
        if (validateInputs()) {
            if (ViewUtils.isYes(timing.isOneTimeClass)) {
                val classId = timing.classId
                val className = binding.tvClassName.text.toString()
                val date = binding.tvSelectDate.text.toString()
                var isOneTimeClass = timing.isOneTimeClass
                presenter
                    .updateClassTiming(classId, batchId, className, date, isOneTimeClass)
            } else {
                // Class-based timings are keyed by classId; otherwise the timing's own id is used.
                val classTimingId = if (presenter.isClassBasedTiming()) timing.classId else timing.id
                presenter.updateClassTiming(classTimingId, batchId, null, null, FlagValue.NO.value)
            }
        }
    }

    /**
     * Copies the timing into the form and presenter. A one-time class shows the name and date rows
     * and hides the subject row, and a recurring slot does the reverse. Faculty and start/end
     * times are set in both cases, and later calls such as the pickers and validation read them
     * back from the presenter.
     */
    fun populateTiming() {

        binding.llClassName.visibility = ViewUtils.toVisibility(ViewUtils.isYes(timing.isOneTimeClass))
        binding.viewClassNameDivider.visibility = ViewUtils.toVisibility(ViewUtils.isYes(timing.isOneTimeClass))
        binding.llSelectDate.visibility = ViewUtils.toVisibility(ViewUtils.isYes(timing.isOneTimeClass))
        binding.viewSelectDateDivider.visibility = ViewUtils.toVisibility(ViewUtils.isYes(timing.isOneTimeClass))


        if (ViewUtils.isYes(timing.isOneTimeClass)) {
            binding.viewSubjectDivider.visibility = View.GONE
            binding.llSelectSubject.visibility = View.GONE
            binding.tvClassName.text = timing.subjectName
            // The timing carries the date as yyyy-MM-dd, and it is shown in DISPLAY_DATE_FORMAT.
            binding.tvSelectDate.text =
                DateUtils2.convertDateFormat(timing.date, "yyyy-MM-dd", DateUtils2.DISPLAY_DATE_FORMAT)
        } else {
            binding.viewSubjectDivider.visibility = View.VISIBLE
            binding.llSelectSubject.visibility = View.VISIBLE
            val subjectNameId = NameId()
            // A null subject name falls back to the temp_in_caps string, but the subject id is
            // kept as given.
            subjectNameId.name = timing.subjectName ?: getString(R.string.temp_in_caps)
            subjectNameId.id = timing.subjectId
            presenter.setSelectedSubject(subjectNameId)
            binding.tvSelectSubject.text =
                presenter.getSelectedSubject()?.name
            binding.tvSelectSubject.setTextColor(resources.getColor(R.color.color_DE000000))
        }

        val faculty = NameId()
        faculty.name = timing.facultyName ?: getString(R.string.temp_in_caps)
        faculty.id = timing.facultyId

        presenter.setSelectedFaculty(faculty)

        // Class-based timings are converted through DateUtils2.convertTime before storing. Other
        // timings are stored as they arrive.
        if (presenter.isClassBasedTiming()) {
            presenter.updateStartTime(DateUtils2.convertTime(timing.start))
            presenter.updateEndTime(DateUtils2.convertTime(timing.end))
        } else {
            presenter.updateStartTime(timing.start)
            presenter.updateEndTime(timing.end)
        }

        binding.tvSelectFaculty.text =
            presenter.getSelectedFaculty()?.name
        binding.tvSelectFaculty.setTextColor(resources.getColor(R.color.color_DE000000))
        // Each time label is filled only when the presenter holds non-empty text, so a missing
        // time leaves the label empty and validation can catch it.
        if (ViewUtils.hasText(presenter.startTime)) {
            binding.tvStartDate.text = StringUtils2.getFormattedTime(presenter.startTime)
        }
        if (ViewUtils.hasText(presenter.endTime)) {
            binding.tvEndDate.text = StringUtils2.getFormattedTime(presenter.endTime)
        }
    }

    /**
     * Hides the keyboard, then opens the picker at the presenter's current end time. The chosen
     * value flows through onEndTimeSet.
     */
    fun showEndTimePicker() {
        hideKeyboard()
        val timePickerFragment = TimePickerFragment()
        timePickerFragment.setTime(
            Day.getHour(presenter.endTime),
            Day.getMinute(presenter.endTime), false
        )
        timePickerFragment.setOnTimeSetListener { hour, minute ->
            onEndTimeSet(hour, minute)
        }
        timePickerFragment.show(supportFragmentManager, TimePickerFragment.TAG)
    }

    /**
     * Mirror of showEndTimePicker for the start time.
     */
    fun showStartTimePicker() {
        hideKeyboard()
        val timePickerFragment = TimePickerFragment()
        timePickerFragment.setTime(
            Day.getHour(presenter.startTime),
            Day.getMinute(presenter.startTime), false
        )
        timePickerFragment.setOnTimeSetListener { hour, minute ->
            onStartTimeSet(hour, minute)
        }
        timePickerFragment.show(supportFragmentManager, TimePickerFragment.TAG)
    }

    /**
     * Every row listener only forwards the tapped view to its matching handler.
     */
    fun setClickListeners() {

        binding.llSelectDate.setOnClickListener {
            onDateClick(it)
        }

        binding.llSelectSubject.setOnClickListener {
            onSubjectClick(it)
        }

        binding.llSelectFaculty.setOnClickListener {
            onFacultyClick(it)
        }

        binding.btnSave.setOnClickListener {
            onSaveClick(it)
        }

        binding.llStartTime.setOnClickListener {
            onStartTimeClick(it)
        }

        binding.llEndTime.setOnClickListener {
            onEndTimeClick(it)
        }
    }

    /**
     * Injection must come before onAttach. onCreate calls this before checking extras, so the
     * presenter is attached even when the screen finishes at once, and onDestroy detaches it.
     */
    fun injectDependencies() {
        getAppComponent().inject(this)
        presenter.onAttach(this)
    }

    /**
     * Stops at the first failing check with a toast. The name, date and time-label checks run
     * whenever the flag is not NO, and the subject check runs only when it is NO. Time order and
     * faculty are checked in both cases. For example, a recurring slot with subject id -1 fails
     * before the time check.
     */
    fun validateInputs(): Boolean {
        if (!ViewUtils.isNo(timing.isOneTimeClass)) {


            if (binding.tvClassName.text.isEmpty()) {
                showToast(getString(R.string.select_class_name))
                return false
            }

            if (binding.tvSelectDate.text.isEmpty()) {
                showToast(getString(R.string.select_date))
                return false
            }

            if (binding.tvStartDate.text.isEmpty()) {
                showToast(getString(R.string.select_start_end_time))
                return false
            }

            if (binding.tvEndDate.text.isEmpty()) {
                showToast(getString(R.string.select_start_end_time))
                return false
            }

        } else if (presenter.getSelectedSubject() == null || presenter.getSelectedSubject()!!.id <= -1) {
            // Reached when the flag is NO and no subject is selected or its id is -1 or lower.
            showToastRes(R.string.select_subject)
            return false
        }

        // Compares the presenter's stored start and end strings, not the labels.
        if (!presenter.isEndTimeAfterStartTime()) {
            showToast(getString(R.string.end_time_should_be_after_start_time))
            return false
        }
        if (presenter.getSelectedFaculty() == null || presenter.getSelectedFaculty()!!.id <= -1) {
            showToastRes(R.string.select_faculty)
            return false
        }

        return true
    }

    /**
     * Handles both SelectActivity launches. On RESULT_OK the returned list and selection both
     * replace the presenter's values and the label is refreshed. On RESULT_CANCELED only the
     * returned list is taken back and the selection is left as it was. A missing list becomes an
     * empty list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1234) {

            val addOptionType =
                data?.getSerializableExtra("param_add_option_type") as AddOptionType

            when (resultCode) {
                RESULT_OK -> {
                    if (addOptionType == AddOptionType.Subject) {
                        presenter.setSubjectList(
                            data.getParcelableArrayListExtra(
                                "param_selectable_list"
                            ) ?: arrayListOf()
                        )
                        presenter.setSelectedSubject(
                            data.getParcelableExtra(
                                "param_selected_item"
                            )
                        )
                        binding.tvSelectSubject.text =
                            presenter.getSelectedSubject()?.name
                        binding.tvSelectSubject.setTextColor(resources.getColor(R.color.color_DE000000))

                    } else if (addOptionType == AddOptionType.Faculty) {
                        presenter.setFacultyList(
                            data.getParcelableArrayListExtra(
                                "param_selectable_list"
                            ) ?: arrayListOf()
                        )
                        presenter.setSelectedFaculty(
                            data.getParcelableExtra(
                                "param_selected_item"
                            )
                        )
                        binding.tvSelectFaculty.text =
                            presenter.getSelectedFaculty()?.name
                        binding.tvSelectFaculty.setTextColor(resources.getColor(R.color.color_DE000000))
                    }
                }
                RESULT_CANCELED -> {
                    if (addOptionType == AddOptionType.Subject) {
                        presenter.setSubjectList(
                            data?.getParcelableArrayListExtra(
                                "param_selectable_list"
                            ) ?: arrayListOf()
                        )
                    } else if (addOptionType == AddOptionType.Faculty) {
                        presenter.setFacultyList(
                            data?.getParcelableArrayListExtra(
                                "param_selectable_list"
                            ) ?: arrayListOf()
                        )
                    }
                }
            }
        }
    }

    /**
     * Order matters here. The binding and presenter must exist before the extras are checked, and
     * populateTiming runs last, after the presenter has the batch id and details it may read.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = UpdateClassBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        injectDependencies()

        // PARAM_BATCH_CODE, PARAM_TIMING and a PARAM_BATCH_ID other than -1 are required, and if
        // any is missing the screen shows an error and closes. Course and owner extras are
        // optional and default to -1 or "".
        if (intent==null || intent.getStringExtra("PARAM_BATCH_CODE") == null || intent.getParcelableExtra<Timing>("PARAM_TIMING") == null || intent.getIntExtra("PARAM_BATCH_ID", -1) == -1
        ) {
            showToastRes(R.string.error_while_updating_batch)
            finish()
            return
        }

        batchCode = intent.getStringExtra("PARAM_BATCH_CODE")!!
        batchId = intent.getIntExtra("PARAM_BATCH_ID", -1)
        courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
        timing = intent.getParcelableExtra("PARAM_TIMING")!!
        batchOwnerId = intent.getIntExtra("PARAM_BATCH_OWNER_ID", -1)
        batchOwnerUid = intent.getIntExtra("PARAM_BATCH_OWNER_UID", -1)
        batchOwnerName = intent.getStringExtra("PARAM_BATCH_OWNER_NAME") ?: ""

        presenter.setBatchId(batchId)
        presenter.setBatchDetails(batchCode,batchOwnerUid,batchOwnerName)

        setClickListeners()
        populateTiming()

    }

    /**
     * Detaches the presenter before the activity is torn down so it stops calling back into this
     * view.
     */
    override fun onDestroy() {
        presenter.onDetach()
        super.onDestroy()
    }

    /**
     * The toolbar up button closes the screen without calling setResult, so the caller gets the
     * default RESULT_CANCELED.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
