/*
 * Lets the user set a start time, an end time and an attempt count for a test or folder passed in
 * the intent, then imports it or edits it through TestTimelineViewModel. setupViews reads the
 * intent extras and fills the header. After that, the bottom sheets call back through setAttempts,
 * onStartTimeSelected and onEndTimeSelected, which update both the labels and the view model. The
 * save button calls editTest or importTest. Both observers show progress and, on success, set
 * RESULT_OK and open SaveTestBottomSheet. closeScreen finishes the activity.
 */
package co.valmera.app.ui.common.freeresources.freetest.addtests

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import bottomsheet.FreeTestCountBottomSheet
import bottomsheet.FreeTestTimeBottomSheet
import bottomsheet.SaveTestBottomSheet
import bottomsheet.TestTimelineView
import co.valmera.app.R
import co.valmera.app.data.model.freeresources.TestFolderListItem
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.databinding.ActivityTimelineBinding
import jc.ViewUtils.hasText
import extensions.isNotNull
import extensions.isTrue
import extensions.visibleOrGone
import freetest.TestTimelineViewModel
import utils.AppConstants
import utils.DateUtils2
import d9.ResourceStatus

class ImportTestTimelineActivity : BaseActivity(), TestTimelineView, SaveTestBottomSheet.SaveSheetListener {
    private lateinit var binding: ActivityTimelineBinding
    private lateinit var viewModel: TestTimelineViewModel
    private var testFolder: TestFolderListItem? = null

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTimelineBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // setupViewModel must run first because setupViews and observeViewModel both read the
        // lateinit viewModel, which would throw if it were still unassigned.
        setupViewModel()
        setupViews()
        observeViewModel()
    }

    private fun onNavigationClick(view: View) {
        onBackPressedDispatcher.onBackPressed()
    }

    private fun onTimeClick(view: View) {
        // The label text is passed to the sheet only once the view model holds a time for that
        // end; otherwise an empty string is passed.
        val startDate = if(viewModel.getStartTime().isNotNull()) binding.tvStartTime.text.toString() else ""
        val endDate = if(viewModel.getEndTime().isNotNull()) binding.tvEndTime.text.toString() else ""
        FreeTestTimeBottomSheet(this, startDate, endDate).show(supportFragmentManager, "FreeTestTimeBottomSheet")
    }

    private fun onCountClick(view: View) {
        val attempts = viewModel.getAttempts()
        FreeTestCountBottomSheet(this, attempts).show(supportFragmentManager, "FreeTestCountBottomSheet")
    }

    private fun onSaveClick(view: View) {
        // Saving does nothing when no item arrived in the intent.
        testFolder?.also {
            if(viewModel.isEditMode())
                viewModel.editTest(it)
            else
                viewModel.importTest(it)
        }
    }

    /**
     * The import and edit results are handled the same way except for the flag given to
     * SaveTestBottomSheet, which is false after an import and true after an edit. RESULT_OK is set
     * before the sheet opens, so the caller receives it whenever the activity finishes.
     */
    fun observeViewModel() {
        viewModel.getImportTestResult().observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> showProgressDialog()
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    setResult(RESULT_OK)
                    SaveTestBottomSheet(this, false).show(supportFragmentManager, "FreeTestSaveBottomSheet")
                }
                // An error only dismisses the progress dialog; this screen shows no message.
                ResourceStatus.ERROR -> dismissProgressDialog()
                else -> {}
            }
        }
        viewModel.getEditTestResult().observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> showProgressDialog()
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    setResult(RESULT_OK)
                    SaveTestBottomSheet(this, true).show(supportFragmentManager, "FreeTestSaveBottomSheet")
                }
                ResourceStatus.ERROR -> dismissProgressDialog()
                else -> {}
            }
        }
    }

    fun setupViewModel() {
        appComponent.inject(this)
        viewModel = ViewModelProvider(this, vmFactory)[TestTimelineViewModel::class.java]
    }

    fun setupViews() {
        // testFolder stays null when the extra is absent, which is why the later steps use safe
        // calls.
        testFolder = intent.getParcelableExtra("param_test_folder_list_item")
        viewModel.setEditMode(intent.getBooleanExtra("param_test_edit_type", false))

        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.tests)
        binding.toolbar.setNavigationOnClickListener(this::onNavigationClick)

        testFolder?.noOfAttempts?.also {
            // A value of -1 shows the unlimited text; any other value, for example 3, shows "3".
            binding.tvAttempts.text = when(it.toInt()) {
                -1 -> getString(R.string.unlimited)
                else -> it.toInt().toString()
            }
        }

        // The optional section is hidden only when the item's type equals the TB_CMS value.
        binding.optionalSection.visibility = (testFolder?.typeOfTest != AppConstants.TestType.TB_CMS.value).visibleOrGone
        binding.layoutTestItem.subtitle.visibility = View.GONE
        binding.layoutTestItem.details.visibility = View.GONE
        binding.layoutTestItem.options.visibility = View.GONE
        binding.layoutTestItem.selector.visibility = View.GONE
        binding.layoutTestItem.tvName.text = testFolder?.name
        // isTrue turns a null result from the safe call into false, so a missing type shows the
        // test icon.
        binding.layoutTestItem.ivIcon.setImageResource(if(testFolder?.type?.equals("folder").isTrue()) R.drawable.ic_folder_new else R.drawable.ic_test_new)

        binding.llTime.setOnClickListener(this::onTimeClick)
        binding.llAttempts.setOnClickListener(this::onCountClick)
        binding.btnSave.setOnClickListener(this::onSaveClick)

        viewModel.setParentFolderId(intent.getStringExtra("param_test_parent_folder_id"))

        // When editing, show the test's existing start and end times
        if(viewModel.isEditMode()) {
            // Existing times go through the same callbacks the sheets use, so labels and view
            // model stay in step. A time that formatEpochTime returns null for is skipped and
            // stays unset in the view model.
            testFolder?.epochStartTime?.toLong()?.also { startTime ->
                DateUtils2.formatEpochTime(startTime)?.also { onStartTimeSelected(it, startTime) }
            }
            testFolder?.epochEndTime?.toLong()?.also { endTime ->
                DateUtils2.formatEpochTime(endTime)?.also { onEndTimeSelected(it, endTime) }
            }
        }
    }

    override fun setAttempts(attemptsText: String) {
        binding.tvAttempts.text = attemptsText
        // The view model receives the attempts as the displayed string, not as a number.
        viewModel.setAttempts(attemptsText)
    }

    override fun onStartTimeSelected(startTime: String, time: Long) {
        binding.tvStartTime.text = startTime
        viewModel.setStartTime(time)
    }

    override fun onEndTimeSelected(endTime: String, time: Long) {
        // The end time and its label are hidden when the string has no text, but the view model
        // still receives the time.
        binding.tvEndTime.visibility = hasText(endTime).visibleOrGone
        binding.endTimeLabel.visibility = hasText(endTime).visibleOrGone
        binding.tvEndTime.text = endTime
        viewModel.setEndTime(time)
    }

    override fun closeScreen() {
        finish()
    }
}
