/*
 * Shows one enquiry and lets the user change it: edit its details, change its status, schedule and
 * mark follow-up activities, turn it into a student with batches, message, call or delete it. The
 * launching intent supplies the enquiry, the current tutor and an editable flag. Actions go to the
 * injected presenter, which answers through the EnquiryDetailsView callbacks (onStatusUpdated,
 * onActivitiesLoaded, onStudentAdded, showBatchSelector); child screens answer through
 * onActivityResult. Any change sets dataChanged, so leaving the screen returns RESULT_OK and the
 * caller knows to reload.
 */
package co.valmera.app.ui.tutor.enquiry.details

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.TutorBaseModel
import co.valmera.app.data.model.enquiry.Enquiry
import co.valmera.app.data.model.enquiry.EnquiryActivity
import co.valmera.app.data.model.enquiry.EnquiryListActivityModel
import co.valmera.app.data.model.enquiry.EnquiryStatus
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.multiitemselector.SelectMultiItemActivity
import co.valmera.app.ui.tutor.composemessage.CreateMessageActivity
import co.valmera.app.ui.tutor.enquiry.details.history.EnquiryHistoryActivity
import co.valmera.app.ui.tutor.enquiry.edit.EditEnquiryActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.Calendar
import java.util.Locale
import javax.inject.Inject
import jc.ViewUtils
import co.valmera.app.databinding.ActivityEnquiryDetailsBinding
import lh.EnquiryDetailsView
import lh.EnquiryDetailsPresenter
import dialogs.ConfirmDialog
import mc.DatePickerFragment
import mc.TimePickerFragment
import mj.CollectionUtils
import mj.StringUtils2
import dialoglisteners.ConfirmDialogListener

class EnquiryDetailsActivity : BaseActivity(), EnquiryDetailsView {

    /**
     * Extra keys are read back by the same strings, so a renamed key breaks the other side. The
     * request codes are how onActivityResult tells the returning screens apart.
     */
    companion object {
        private const val PARAM_ENQUIRY = "param_enquiry"
        private const val PARAM_CURRENT_TUTOR = "PARAM_CURRENT_TUTOR"
        private const val PARAM_IS_EDITABLE = "PARAM_IS_EDITABLE"
        private const val PARAM_SELECTED_BATCHES = "param_selected_items"
        private const val PARAM_SELECTABLE_LIST = "param_selectable_list"
        private const val PARAM_MESSAGE_TYPE = "param_message_type"
        private const val TYPE_ENQUIRY_SMS = "TYPE_ENQUIRY_SMS"
        private const val PARAM_ENQUIRY_ID = "PARAM_ENQUIRY_ID"
        private const val PARAM_CARETAKER_TUTOR_ID = "CARETAKER_TUTOR_ID"
        private const val PARAM_ENQUIRY_MOBILE = "PARAM_ENQUIRY_MOBILE"
        private const val REQ_CODE_ENQUIRY_UPDATED = 9055
        private const val REQ_CODE_BATCH_SELECTOR = 1234
        private const val REQ_CODE_SMS_SENT = 69
        /**
         * Activity type and mark-status values sent as-is to the presenter.
         */
        private const val ENQUIRY_ACTIVITY_CALL = "call"
        private const val ENQUIRY_ACTIVITY_DEMO = "demo"
        private const val ENQUIRY_ACTIVITY_COUNSELLING = "counselling"
        private const val ENQUIRY_ACTIVITY_STATUS_DONE = "done"
        private const val ENQUIRY_ACTIVITY_STATUS_MISSED = "missed"
    }

    @Inject
    lateinit var presenter: EnquiryDetailsPresenter<EnquiryDetailsView>

    private lateinit var binding: ActivityEnquiryDetailsBinding
    /**
     * Built once in setupStatusSheet and reused by every showStatusSheet call.
     */
    private var statusSheet: BottomSheetDialog? = null
    private var activityAdapter: EnquiryActivityAdapter? = null
    private var enquiry: Enquiry? = null
    /**
     * Set by any successful or requested change; decides between RESULT_OK and RESULT_CANCELED on
     * back.
     */
    private var dataChanged = false
    private var currentTutor: TutorBaseModel? = null
    /**
     * Holds the date and time for a new activity while the date picker and then the time picker
     * fill it in. It is never reset, so later pickers open on the last chosen value.
     */
    private var calendar = Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEnquiryDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The screen needs an enquiry plus both the tutor and editable extras. Without them it
        // shows a toast and closes before the presenter is injected, which is why onDestroy checks
        // isInitialized.
        if (intent == null || intent.getParcelableExtra<Enquiry>(PARAM_ENQUIRY) == null
            || !intent.hasExtra(PARAM_CURRENT_TUTOR) || !intent.hasExtra(PARAM_IS_EDITABLE)
        ) {
            showToast(getString(R.string.enquiry_display_error))
            finish()
        } else {
            enquiry = intent.getParcelableExtra(PARAM_ENQUIRY)
            currentTutor = intent.getParcelableExtra(PARAM_CURRENT_TUTOR)
            isEditable = intent.getBooleanExtra(PARAM_IS_EDITABLE, false)
            // Injection must come before setupViews, because the adapter and loadActivities both
            // use the presenter.
            setupPresenter()
            setupViews()
        }
    }

    /**
     * Declared with a default of true but always overwritten in onCreate. It is only passed on to
     * the edit screen.
     */
    private var isEditable = true

    private fun setupPresenter() {
        getAppComponent().inject(this)
        presenter.attachView(this)
    }

    private fun setupViews() {
        setupToolbar()
        bindEnquiryDetails()
        // The activity list starts hidden. It is built empty and filled later by
        // onActivitiesLoaded.
        ViewUtils.setVisible(binding.lbbEnquiryActivity, false)
        binding.lbbEnquiryActivity.setHasFixedSize(true)
        binding.lbbEnquiryActivity.layoutManager = LinearLayoutManager(this)
        activityAdapter = EnquiryActivityAdapter(this, arrayListOf(), presenter)
        activityAdapter?.setActivityClickListener { enquiryActivity ->
            if (canModify() && enquiryActivity != null) {
                showMarkActivitySheet(enquiryActivity)
            }
        }
        binding.lbbEnquiryActivity.adapter = activityAdapter
        setupStatusSheet()
        // The adapter is attached before the fetch starts, so onActivitiesLoaded always has an
        // adapter to update.
        loadActivities()
        bindClickListeners()
    }

    private fun setupStatusSheet() {
        statusSheet = BottomSheetDialog(this)
        val statusSheetView =
            layoutInflater.inflate(R.layout.layout_bottom_sheet_update_status, null)
        val rvOptions: RecyclerView = statusSheetView.findViewById(R.id.rv_statuses)
        rvOptions.setHasFixedSize(true)
        rvOptions.layoutManager = LinearLayoutManager(this)
        val statuses = EnquiryStatus.getEnquiryStatuses(this)
        val statusAdapter = AppDownloadsAdapter(this, statuses)
        // The sheet is dismissed first, then the new status goes to the presenter. The screen only
        // changes in onStatusUpdated, after the presenter reports back.
        statusAdapter.setOnStatusClickListener { status ->
            statusSheet?.dismiss()
            enquiry?.run {
                // The third argument is -1 when the selected tutor is the current tutor, and the
                // selected tutor's id otherwise. For example, selected 7 and current 7 sends -1;
                // selected 12 and current 7 sends 12. The same rule is used for every presenter
                // call in this class.
                presenter.updateStatus(
                    id, status,
                    if (presenter.getSelectedTutorId() == presenter.getCurrentTutorId()) -1 else presenter.getSelectedTutorId()
                )
            }
        }
        rvOptions.adapter = statusAdapter
        val tvCancel: TextView = statusSheetView.findViewById(R.id.tv_cancel)
        tvCancel.setOnClickListener {
            statusSheet?.dismiss()
        }
        statusSheet?.setContentView(statusSheetView)
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.run { title = enquiry?.name }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun bindClickListeners() {
        binding.lhbEnquiryDetails.llContentRefresh.setOnClickListener { refreshActivities() }
        binding.llEnquiryStatus.setOnClickListener { showStatusSheet() }
        binding.lhbEnquiryDetails.ivIconCall.setOnClickListener { callEnquiry() }
        binding.lhbEnquiryDetails.ivIconSms.setOnClickListener { sendSms() }
        binding.lhbEnquiryDetails.ivIconHistory.setOnClickListener { openHistory() }
        binding.linEditEnquiryDetails.setOnClickListener { openEditEnquiry() }
        binding.lhbEnquiryDetails.ivIconEdit.setOnClickListener { openEditEnquiry() }
        binding.btnCall.setOnClickListener { addCallActivity() }
        binding.btnDemo.setOnClickListener { addDemoActivity() }
        binding.btnCounselling.setOnClickListener { addCounsellingActivity() }
    }

    /**
     * Safe to call again at any time: it rewrites every field from the current enquiry, and each
     * optional field is shown or hidden again.
     */
    private fun bindEnquiryDetails() {
        binding.lhbEnquiryDetails.tvName.text = enquiry?.name
        binding.lhbEnquiryDetails.tvSubject.text = enquiry?.subject
        if (StringUtils2.isTextNotEmpty(enquiry?.source)) {
            binding.lhbEnquiryDetails.tvSource.visibility = View.VISIBLE
            binding.lhbEnquiryDetails.tvSource.text = enquiry?.source
        } else {
            binding.lhbEnquiryDetails.tvSource.visibility = View.GONE
            // The wrapper is hidden when either the source or the mobile number is empty.
            binding.lhbEnquiryDetails.linSourceWrapper.visibility = View.GONE
        }
        if (StringUtils2.isTextNotEmpty(enquiry?.mobile)) {
            binding.lhbEnquiryDetails.tvMobile.visibility = View.VISIBLE
            binding.lhbEnquiryDetails.tvMobile.text = enquiry?.mobile
        } else {
            binding.lhbEnquiryDetails.linSourceWrapper.visibility = View.GONE
            binding.lhbEnquiryDetails.tvMobile.visibility = View.GONE
        }
        // A known status shows its name and its colorCode, parsed by Color.parseColor. An unknown
        // value falls back to the raw text in upper case with a royal blue tint, so "hot" shows as
        // "HOT".
        val status = EnquiryStatus.valueOfStatusValue(enquiry?.status, this)
        if (status != null) {
            binding.tvTitleStatus.text = status.name
            binding.ivEnquiryStatusMenu.setColorFilter(Color.parseColor(status.colorCode))
        } else {
            binding.tvTitleStatus.text = enquiry?.status?.uppercase(Locale.getDefault())
            binding.ivEnquiryStatusMenu.setColorFilter(ContextCompat.getColor(this, R.color.royalblue))
        }
        if (!TextUtils.isEmpty(enquiry?.assignedLeadName)) {
            binding.lhbEnquiryDetails.tvAssignedTo.visibility = View.VISIBLE
            binding.lhbEnquiryDetails.tvAssignedTo.text = String.format(
                Locale.getDefault(),
                getString(R.string.assigned_to_someone),
                enquiry?.assignedLeadName
            )
        } else {
            binding.lhbEnquiryDetails.tvAssignedTo.visibility = View.GONE
        }
        if (!TextUtils.isEmpty(enquiry?.notes)) {
            binding.tvSubtitleNotes.text = enquiry?.notes
        } else {
            binding.tvSubtitleNotes.text = getString(R.string.no_notes_provided)
        }
    }

    /**
     * The edit screen returns a full replacement enquiry, which is rebound in place. The batch
     * selector returns the chosen batches, which are sent with the enquiry's name, mobile and id
     * to create a student. The presenter confirms through onStudentAdded.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_CODE_ENQUIRY_UPDATED && resultCode == Activity.RESULT_OK) {
            dataChanged = true
            enquiry = data?.getParcelableExtra(PARAM_ENQUIRY)
            bindEnquiryDetails()
        } else if (requestCode == REQ_CODE_BATCH_SELECTOR && resultCode == Activity.RESULT_OK) {
            // Both name and mobile must be non-null to create a student. Otherwise only a toast is
            // shown and the selection is dropped.
            if (enquiry?.name != null && enquiry?.mobile != null) {
                enquiry?.run {
                    presenter.addStudentWithBatches(
                        name, mobile, data?.getParcelableArrayListExtra(
                            PARAM_SELECTED_BATCHES
                        ), id
                    )
                }
            } else {
                showToast(getString(R.string.not_enough_details))
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_enquiry_details, menu)
        return true
    }

    /**
     * Returning true tells the framework the item was handled. Unknown items go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up navigation always finishes with RESULT_OK, whatever dataChanged holds.
            android.R.id.home -> {
                if (dataChanged) {
                    finishWithResult()
                } else {
                    finishWithResult()
                }
            }
            R.id.item_edit -> {
                openEditEnquiry()
            }
            R.id.item_delete -> {
                if (canModify()) {
                    showDeleteConfirmDialog()
                }
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    // Modifications are currently always allowed.
    private fun canModify(): Boolean {
        return true
    }

    /**
     * Only returns RESULT_OK when something changed, so the caller can skip a reload after a
     * view-only visit.
     */
    override fun onBackPressed() {
        if (dataChanged) {
            finishWithResult()
        } else {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    /**
     * Part of the view contract, so it can be called from outside this class as well as from the
     * home button and the back button.
     */
    override fun finishWithResult() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Stores the status's value string back on the enquiry and rebinds. A null status leaves the
     * enquiry's status null, which takes the fallback display path.
     */
    override fun onStatusUpdated(status: EnquiryStatus?) {
        dataChanged = true
        enquiry?.status = status?.value
        bindEnquiryDetails()
    }

    /**
     * Two separate try blocks, so an error while showing batch names does not stop the activity
     * list from updating. The batch panel is only made visible here and never hidden again.
     */
    override fun onActivitiesLoaded(model: EnquiryListActivityModel?) {
        try {
            if (!TextUtils.isEmpty(model?.enquiryActivityModel?.batchData)) {
                binding.lhbEnquiryDetails.flbbxPreviousDetails.visibility = View.VISIBLE
                binding.lhbEnquiryDetails.tvEnquiryBatchNames.text =
                    model?.enquiryActivityModel?.batchData
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        try {
            activityAdapter?.updateActivities(model?.enquiryActivityModel?.enquiryActivities)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Reloads activities after a student is added, so the list reflects the change.
     */
    override fun onStudentAdded() {
        showToast(getString(R.string.student_added))
        loadActivities()
    }

    private fun sendSms() {
        // Opens the message composer with the enquiry id, mobile number and caretaker tutor id
        // worked out by the -1 rule. This class does not act on its REQ_CODE_SMS_SENT result.
        startActivityForResult(
            Intent(this, CreateMessageActivity::class.java)
                .putExtra(PARAM_MESSAGE_TYPE, TYPE_ENQUIRY_SMS)
                .putExtra(PARAM_ENQUIRY_ID, enquiry?.id)
                .putExtra(
                    PARAM_CARETAKER_TUTOR_ID,
                    if (presenter.getSelectedTutorId() == presenter.getCurrentTutorId()) -1 else presenter.getSelectedTutorId()
                )
                .putExtra(PARAM_ENQUIRY_MOBILE, enquiry?.mobile),
            REQ_CODE_SMS_SENT
        )
    }

    private fun openHistory() {
        val intent = Intent(this, EnquiryHistoryActivity::class.java)
        intent.putExtra(PARAM_ENQUIRY, enquiry)
        startActivity(intent)
    }

    /**
     * Passes the editable flag on. The result comes back under REQ_CODE_ENQUIRY_UPDATED and
     * replaces the enquiry.
     */
    private fun openEditEnquiry() {
        if (canModify()) {
            val intent = Intent(this, EditEnquiryActivity::class.java)
            intent.putExtra(PARAM_ENQUIRY, enquiry)
            intent.putExtra(PARAM_IS_EDITABLE, isEditable)
            startActivityForResult(intent, REQ_CODE_ENQUIRY_UPDATED)
        }
    }

    /**
     * Called by the presenter, not by a button. The given batches become the selectable list, and
     * the user's picks come back under REQ_CODE_BATCH_SELECTOR.
     */
    override fun showBatchSelector(selectedBatches: ArrayList<BatchBaseModel>?) {
        startActivityForResult(
            Intent(this, SelectMultiItemActivity::class.java).putParcelableArrayListExtra(
                PARAM_SELECTABLE_LIST,
                selectedBatches
            ).putExtra(PARAM_ENQUIRY_ID, enquiry?.id)
            , REQ_CODE_BATCH_SELECTOR
        )
    }

    private fun callEnquiry() {
        CollectionUtils.callNumber(this, enquiry?.mobile)
    }

    /**
     * Each add action only sets the type on a new EnquiryActivity. The date picker, then the time
     * picker, then presenter.updateActivity complete it.
     */
    private fun addCallActivity() {
        if (canModify()) {
            val enquiryActivity = EnquiryActivity()
            enquiryActivity.type = ENQUIRY_ACTIVITY_CALL
            showActivityDatePicker(enquiryActivity)
        }
    }


    private fun addDemoActivity() {
        if (canModify()) {
            val enquiryActivity = EnquiryActivity()
            enquiryActivity.type = ENQUIRY_ACTIVITY_DEMO
            showActivityDatePicker(enquiryActivity)
        }
    }

    private fun addCounsellingActivity() {
        if (canModify()) {
            val enquiryActivity = EnquiryActivity()
            enquiryActivity.type = ENQUIRY_ACTIVITY_COUNSELLING
            showActivityDatePicker(enquiryActivity)
        }
    }

    private fun loadActivities() {
        enquiry?.run {
            // Also called after a student is added. The answer arrives in onActivitiesLoaded.
            presenter.fetchActivities(
                id,
                if (presenter.getSelectedTutorId() == presenter.getCurrentTutorId()) -1 else presenter.getSelectedTutorId()
            )
        }
    }

    private fun refreshActivities() {
        presenter.refresh()
    }

    private fun showStatusSheet() {
        if (canModify()) {
            statusSheet?.show()
        }
    }

    /**
     * A new sheet is inflated for every tap, unlike the status sheet. Done and missed each send
     * the enquiry id, the activity id and the status string to the presenter.
     */
    private fun showMarkActivitySheet(enquiryActivity: EnquiryActivity) {
        val markActivitySheet = BottomSheetDialog(this)
        val markActivitySheetView =
            layoutInflater.inflate(R.layout.layout_bottom_sheet_mark_activity, null)
        val llMarkDone: LinearLayout = markActivitySheetView.findViewById(R.id.ll_mark_done)
        val llMarkMissed: LinearLayout = markActivitySheetView.findViewById(R.id.ll_mark_missed)
        llMarkDone.setOnClickListener {
            markActivitySheet.dismiss()
            enquiry?.run {
                presenter.markActivityStatus(
                    id,
                    enquiryActivity.id,
                    ENQUIRY_ACTIVITY_STATUS_DONE,
                    if (presenter.getSelectedTutorId() == presenter.getCurrentTutorId()) -1 else presenter.getSelectedTutorId()
                )
            }
        }
        llMarkMissed.setOnClickListener {
            markActivitySheet.dismiss()
            enquiry?.run {
                presenter.markActivityStatus(
                    id,
                    enquiryActivity.id,
                    ENQUIRY_ACTIVITY_STATUS_MISSED,
                    if (presenter.getSelectedTutorId() == presenter.getCurrentTutorId()) -1 else presenter.getSelectedTutorId()
                )
            }
        }
        val tvCancel: TextView = markActivitySheetView.findViewById(R.id.tv_cancel)
        tvCancel.setOnClickListener {
            markActivitySheet.dismiss()
        }
        markActivitySheet.setContentView(markActivitySheetView)
        markActivitySheet.show()
    }

    /**
     * The presenter is uninitialized when onCreate finished early, so detaching without this check
     * would throw.
     */
    override fun onDestroy() {
        if (::presenter.isInitialized)
            presenter.detachView()
        super.onDestroy()
    }

    /**
     * The picker opens on the shared calendar's date, but it cannot go before the moment it is
     * shown. Choosing a date writes it into the calendar and opens the time picker.
     */
    private fun showActivityDatePicker(enquiryActivity: EnquiryActivity) {
        val datePickerFragment = DatePickerFragment()
        datePickerFragment.setDate(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        datePickerFragment.setMinDate(Calendar.getInstance().timeInMillis)
        datePickerFragment.setOnDateSetListener { year, month, day ->
            calendar.set(Calendar.YEAR, year)
            calendar.set(Calendar.MONTH, month)
            calendar.set(Calendar.DAY_OF_MONTH, day)
            showActivityTimePicker(enquiryActivity)
        }
        datePickerFragment.show(supportFragmentManager, DatePickerFragment.TAG)
    }

    /**
     * The time picker opens on the calendar's current hour and minute.
     */
    private fun showActivityTimePicker(enquiryActivity: EnquiryActivity) {
        val timePickerFragment = TimePickerFragment()
        timePickerFragment.setTime(
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            false
        )
        timePickerFragment.setOnTimeSetListener { hours, minutes ->
            if (presenter.isInvalidTime(calendar, hours, minutes)) {
                showToast(getString(R.string.enquiry_time_alert_msg))
                showActivityTimePicker(enquiryActivity)
            } else {
                // Hour and minute are only written after validation. The end time is then worked
                // out by the presenter from the completed calendar.
                calendar.set(Calendar.HOUR_OF_DAY, hours)
                calendar.set(Calendar.MINUTE, minutes)
                enquiryActivity.endTime = presenter.calculateEndTime(calendar)
                // Marked as changed when the request is sent, without waiting for the presenter to
                // confirm.
                dataChanged = true
                enquiry?.run {
                    presenter.updateActivity(
                        id, enquiryActivity,
                        if (presenter.getSelectedTutorId() == presenter.getCurrentTutorId()) -1 else presenter.getSelectedTutorId()
                    )
                }
            }
        }
        timePickerFragment.show(supportFragmentManager, TimePickerFragment.TAG)
    }

    /**
     * A nested, not inner, class that holds the dialog and the activity explicitly, so it can
     * reach the activity's private enquiry and presenter.
     */
    class DeleteConfirmListener(val dialog: ConfirmDialog, val activity: EnquiryDetailsActivity) : ConfirmDialogListener {

        /**
         * Dismisses the dialog, then asks the presenter to delete this enquiry using the -1
         * caretaker rule. Nothing happens if the enquiry is null.
         */
        override fun onPositiveClick() {
            dialog.dismiss()
            activity.enquiry?.run {
                activity.presenter.deleteEnquiry(
                    id,
                    if (activity.presenter.getSelectedTutorId() == activity.presenter.getCurrentTutorId()) -1 else activity.presenter.getSelectedTutorId()
                )
            }
        }

        override fun onNegativeClick() {
            dialog.dismiss()
        }
    }

    /**
     * The four strings are passed in the order ConfirmDialog.newInstance expects. The listener is
     * set before show, so the buttons already have their actions when the dialog appears.
     */
    private fun showDeleteConfirmDialog() {
        val dialog = ConfirmDialog.newInstance(
            getString(R.string.cancel),
            getString(R.string.delete),
            getString(R.string.delete_enquiry_alert_msg),
            getString(R.string.delete_enquiry_confirmation_msg)
        )
        dialog.setListener(DeleteConfirmListener(dialog, this))
        dialog.show(supportFragmentManager, ConfirmDialog.TAG)
    }
}
