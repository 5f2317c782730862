/*
 * Runs a step-by-step flow for assigning a test to the batch passed in the "param_batch_details"
 * extra, swapping one step fragment at a time into R.id.frame_layout. The activity is the listener
 * for every step, so each fragment reports its values back through the setters into fields here or
 * into the shared TestBaseModel held in test. After the settings step, onTestTypeReady picks the
 * route: offline goes to timings, practice goes to question paper upload, and online goes either
 * to the AddTests browser or through subject, chapter and topic to timings. onTimingsSubmitted and
 * the practice upload hand the test to the view model, and a successful testResult ends the
 * activity with RESULT_OK carrying the test. currentFragmentTag must be updated with every
 * transaction, because back navigation, the step counter in the menu and the upload submission all
 * branch on it.
 */
package co.valmera.app.ui.tutor.createtest

import ah.BatchDetailsViewModel
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import ch.PracticeTestQuestionPaperFragment
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.batch.settings.BatchSettingsModel
import co.valmera.app.data.model.freeresources.TestFolderListItem
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.tests.TestSections
import co.valmera.app.data.model.tests.Topic
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.Selectable
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.common.freeresources.freetest.addtests.AddTestsFragment
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import co.valmera.app.ui.tutor.createbatch.batchupdate.UpdateBatchActivity
import d9.ResourceStatus
import dh.TestModeFragment
import eh.AppDownloadsAdapter
import gh.TestTimingsFragment
import hh.TestSettingsFragment
import j9.AttachmentUploadTask
import fh.TopicsFragment
import qc.SelectItemFragment
import jc.ViewUtils
import co.valmera.app.databinding.ActivityUpdateTestBinding
import dialogs.AlertDialog2
import utils.AppConstants
import mj.CollectionUtils
import utils.DateUtils2
import analytics.Analytics
import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap

/**
 * Each listener interface is implemented here so the step fragments can push their choices back.
 * The activity keeps them in fields so that rebuilding a step on back navigation can pass the
 * earlier choices in again.
 */
class CreateTestActivity : BaseActivity(), TestSettingsFragment.Listener,
    AppDownloadsAdapter.ChapterListener, TopicsFragment.Listener, TestTimingsFragment.Listener,
    PracticeTestQuestionPaperFragment.Listener, AddTestsFragment.Listener, TestModeFragment.TestSettingsListener {

    companion object {}

    /**
     * Cached topic list and selection for the topic step. onChapterSelected clears them when the
     * chapter changes.
     */
    private var topics: ArrayList<Topic>? = null
    private var selectedTopics: ArrayList<Topic>? = null
    private var selectedTopic: Selectable? = null
    private var testName: String? = null
    /**
     * dateCalendar and timeCalendar are merged into one timestamp for offline and non-CMS online
     * tests in onTimingsSubmitted.
     */
    private var dateCalendar: Calendar? = null
    private var timeCalendar: Calendar? = null
    /**
     * Start, end and result calendars are used only for CLP_CMS and TB_CMS online tests.
     */
    private var startTimeCalendar: Calendar? = null
    private var endTimeCalendar: Calendar? = null
    private var resultTimeCalendar: Calendar? = null
    /**
     * Set only by applyBatchSettings and never reset. Until batch settings arrive it stays false,
     * so the missing-subject dialog shows a snackbar instead.
     */
    private var hasEditAccess: Boolean = false

    /**
     * Question paper attachments for a practice test. An entry whose url is blank after trimming
     * counts as not yet uploaded.
     */
    private var attachments: ArrayList<Attachment>? = null
    /**
     * Total marks, passing marks and duration start as null, and submitPracticeTest does nothing
     * until all three are set. Negative marks default to 0.0 and are therefore optional.
     */
    private var totalMarks: Double? = null
    private var negativeMarks: Double = 0.0
    private var passingMarks: Double? = null
    private var durationMinutes: Int? = null
    private lateinit var binding: ActivityUpdateTestBinding
    lateinit var viewModel: BatchDetailsViewModel

    /**
     * Reassigned by each show* method and committed at once; it is not kept for later use.
     */
    private var fragmentTransaction: FragmentTransaction? = null
    private var toolbar: Toolbar? = null
    private var batch: BatchBaseModel? = null
    private var test: TestBaseModel? = null
    /**
     * Defaults to one attempt and is copied into the test only on the CMS branch of
     * onTimingsSubmitted.
     */
    private var numberOfAttempts: Long = 1
    /**
     * Tag of the step shown last. Every show* method and openFragment set it after committing, and
     * onBackPressed also sets it explicitly.
     */
    private var currentFragmentTag: String? = null
    private var batches: ArrayList<BatchBaseModel>? = null
    private var selectedBatch: BatchBaseModel? = null
    private var chapters: ArrayList<NameId>? = null

    /**
     * Called only on the valid-extra path of onCreate, before setupTest.
     */
    private fun injectDependencies() = appComponent.inject(this)

    override fun setSelectedBatch(selectedBatch: BatchBaseModel) {
        this.selectedBatch = selectedBatch
    }

    /**
     * Writes straight into the shared test. The safe call drops the value if test has not been
     * created yet.
     */
    override fun setSendSms(sendSms: Boolean) {
        test?.sendSMS = sendSms
    }

    override fun setStartTimeCalendar(startTimeCalendar: Calendar) {
        this.startTimeCalendar = startTimeCalendar
    }

    override fun setTotalMarks(totalMarks: Double) {
        this.totalMarks = totalMarks
    }

    override fun setChapters(chapters: ArrayList<NameId>?) {
        this.chapters = chapters
    }

    override fun setTestName(testName: String?) {
        this.testName = testName
    }

    override fun setDurationMinutes(durationMinutes: Int) {
        this.durationMinutes = durationMinutes
    }

    /**
     * onTimingsSubmitted compares this with YesNo.YES to decide whether resultTime is kept.
     */
    override fun setResultCheck(resultCheck: Int) {
        test?.resultCheck = resultCheck
    }

    /**
     * Collects local paths of attachments that have no url yet, but only once some step tag is
     * set. It checks file validity and uploads them. If nothing is pending, the current list goes
     * straight to submitAttachments. With three pending files, three failures give the all-failed
     * message, one failure gives "1 " plus the partial message, and zero failures submit.
     */
    override fun onUploadClicked() {
        val localPaths = arrayListOf<String>()
        if (currentFragmentTag != null) {
            localPaths.addAll(getAttachmentLocalPaths())
        }
        if (localPaths.size > 0) {
            if (areFilesValid(localPaths)) {
                // Captured before the asynchronous upload, so the callback compares against the
                // number of files actually sent.
                val fileCount = localPaths.size

                AttachmentUploadTask(this, localPaths, dataManager, object :
                    AttachmentUploadTask.UploadListener {
                    override fun onUploadComplete(attachmentsArray: ArrayList<Attachment>) {
                        // Also pushes every returned attachment into the visible question paper
                        // fragment.
                        val uploadCount = countUploadedAttachments(attachmentsArray)
                        if (uploadCount > 0) {
                            if (uploadCount == fileCount) {
                                showUploadFailureDialog(uploadCount, true)
                            } else {
                                showUploadFailureDialog(uploadCount, false)
                            }
                        } else {
                            // Nothing failed, so the whole list (files uploaded in an earlier try
                            // hold their urls too) goes on to submission.
                            submitAttachments(attachments ?: attachmentsArray)
                        }
                    }

                    override fun onUploadCancelled() {
                        showToastRes(R.string.attachment_upload_cancelled)
                    }
                }).show()
            } else {
                // Reached when any existing file fails CollectionUtils.isValidFile; nothing is
                // uploaded in that case.
                showToastRes(R.string.file_should_be_1kb_40mb)
            }
        } else {
            // Every attachment already has a url, or there are none. A null list submits nothing.
            attachments?.let { submitAttachments(it) }
        }
    }

    /**
     * All four results follow the same pattern. LOADING shows the progress dialog, and both
     * SUCCESS and ERROR dismiss it. ERROR shows no message here. Observers are bound to this
     * activity's lifecycle.
     */
    private fun observeViewModel() {

        viewModel.testResult().observe(this, FunctionObserver {
            when (it.status) {
                ResourceStatus.LOADING -> {
                    showProgressDialog()
                }
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    // Only a non-null test in the pair's first slot leads to finishing. The second
                    // slot is passed on as the sharing data.
                    it.data?.first?.let { test ->
                        onTestAssigned(test, it.data.second)
                    }
                }
                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                }
            }
        })

        viewModel.batchSettingsResult().observe(this, FunctionObserver {
            when (it.status) {
                ResourceStatus.LOADING -> {
                    showProgressDialog()
                }
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    // Decides hasEditAccess for the tutor in this batch.
                    it.data?.let { data ->
                        applyBatchSettings(data)
                    }
                }
                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                }
            }
        })

        viewModel.subjectsResult().observe(this, FunctionObserver {
            when (it.status) {
                ResourceStatus.LOADING -> {
                    showProgressDialog()
                }
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    // Replaces the cached subject list, which both the online route and the menu
                    // step counter read.
                    it.data?.let { subjects ->
                        updateSubjects(subjects)
                    }
                }
                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                }
            }
        })

        viewModel.cmsUrlResult().observe(this, FunctionObserver {
            when (it.status) {
                ResourceStatus.LOADING -> {
                    showProgressDialog()
                }
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    // The returned string is used as the PARAM_CMS_URL extra for the web view.
                    it.data?.let { title ->
                        openCmsUrl(title)
                    }
                }
                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                }
            }
        })
    }

    /**
     * Opens the folder-level AddTests step for the chosen folder id inside the test's batch,
     * pushing it onto the back stack under the folder tag.
     */
    override fun onTestFolderOpened(item: TestFolderListItem) {
        openFragment(AddTestsFragment.navigator.folderTag(), item.id, test?.batchId)
    }

    /**
     * The chosen CMS test id is stored on the test. A missing typeOfTest falls back to CLP_CMS,
     * which sends the later timing submission down the start, end and result branch.
     */
    override fun onCmsTestChosen(testFolderData: TestFolderListItem) {
        test?.cmsTestId = testFolderData.id
        test?.onlineTestType = testFolderData.typeOfTest ?: AppConstants.OnlineTestType.CLP_CMS.value
        setToolbarTitle(getString(R.string.select_start_end_time))
        showDateTimeFragment()
    }

    override fun setTimeCalendar(timeCalendar: Calendar) {
        this.timeCalendar = timeCalendar
    }

    override fun setBatches(batches: ArrayList<BatchBaseModel>) {
        this.batches = batches
    }

    /**
     * Returns an empty list when no attachments are set.
     */
    private fun getAttachmentLocalPaths(): ArrayList<String> {
        val paths = arrayListOf<String>()
        attachments?.let { paths.addAll(getPendingLocalPaths(it)) }
        return paths
    }

    /**
     * A url of only spaces counts as empty, so that entry's local path is queued again.
     */
    private fun getPendingLocalPaths(attachments: ArrayList<Attachment>): ArrayList<String> {
        val paths = arrayListOf<String>()
        attachments.forEach {
            if (it.url.trim().isEmpty()) {
                paths.add(it.localPath)
            }
        }
        return paths
    }

    /**
     * Stops at the first existing file that fails the check. A path with no file on disk is not
     * checked and does not make the result false.
     */
    private fun areFilesValid(localPaths: ArrayList<String>): Boolean {
        for (filePath in localPaths) {
            val file = File(filePath)
            if (file.exists()) {
                if (!CollectionUtils.isValidFile(file)) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Shows the generic all-failed text when every file failed, otherwise the failure count
     * followed by the partial-failure text. For example, a count of 2 reads "2 " plus that string.
     * "Try again" calls uploadAttachments, which re-sends only entries still without a url.
     * Dismissing does nothing.
     */
    private fun showUploadFailureDialog(uploadCount: Int, allUploadFailure: Boolean) {
        val message: String = if (allUploadFailure) {
            getString(R.string.selected_files_failed_to_upload)
        } else {
            "$uploadCount ${getString(R.string.x_files_failed_to_upload)}"
        }
        val title = getString(R.string.failed_to_upload)
        val confirmButtonText = getString(R.string.try_again_caps)
        val clickListener: AlertDialog2.ConfirmDialogListener =
            object : AlertDialog2.ConfirmDialogListener {
                override fun onConfirm(which: Int) {
                    uploadAttachments()
                }

                override fun onCancel(which: Int) {
                }
            }
        val cancelButtonText: String = getString(R.string.dismiss)
        AlertDialog2(
            this,
            3,
            R.drawable.ic_error,
            title,
            message,
            confirmButtonText,
            clickListener,
            true,
            cancelButtonText,
            true
        ).show()
    }

    // Counts attachments in status 2, which leads to the upload failure dialog
    private fun countUploadedAttachments(attachments: ArrayList<Attachment>): Int {
        var size = 0
        for (attachment in attachments) {
            if (attachment.isUploaded == 2) {
                size++
            }
            // The fragment is looked up once per attachment, and only a visible fragment with this
            // tag receives the updated entry.
            val questionPaperFragment = supportFragmentManager
                .findFragmentByTag("PracticeTestQuestionPaperFragment") as? PracticeTestQuestionPaperFragment
            if (questionPaperFragment != null && questionPaperFragment.isVisible) {
                questionPaperFragment.updateAttachment(attachment)
            }
        }
        return size
    }

    /**
     * Submission happens only on the question paper step and with a non-empty list. From any other
     * step an upload ends without creating a test.
     */
    private fun submitAttachments(attachments: ArrayList<Attachment>) {
        if (currentFragmentTag == "PracticeTestQuestionPaperFragment") {
            if (attachments.size > 0) {
                submitPracticeTest(attachments)
            }
        }
    }

    /**
     * Quietly does nothing if total marks, passing marks or duration is still null. All three must
     * be reported by the fragment before submission.
     */
    private fun submitPracticeTest(questionPaperFileUrls: ArrayList<Attachment>) {
        val tm = totalMarks
        if (tm != null) {
            val pm = passingMarks
            if (pm != null) {
                val dm = durationMinutes
                if (dm != null) {
                    viewModel.createPracticeTest(
                        questionPaperFileUrls, test, tm, negativeMarks, pm, dm
                    )
                }
            }
        }
    }

    /**
     * Retry path from the failure dialog. Unlike onUploadClicked, it needs the question paper tag,
     * skips the file validity check, and shows the partial-failure wording for any failure count,
     * including all files.
     */
    private fun uploadAttachments() {
        val localPaths = arrayListOf<String>()
        if (currentFragmentTag == "PracticeTestQuestionPaperFragment") {
            localPaths.addAll(getAttachmentLocalPaths())
        }
        if (localPaths.size > 0) {
            AttachmentUploadTask(this, localPaths, dataManager, object : AttachmentUploadTask.UploadListener {
                override fun onUploadComplete(attachmentsArray: ArrayList<Attachment>) {
                    val uploadCount = countUploadedAttachments(attachmentsArray)
                    if (uploadCount > 0) {
                        showUploadFailureDialog(uploadCount, false)
                    } else {
                        submitAttachments(attachments ?: attachmentsArray)
                    }
                }

                override fun onUploadCancelled() {
                    showToastRes(R.string.attachment_upload_cancelled)
                }
            }).show()
        } else {
            attachments?.let { submitAttachments(it) }
        }
    }

    override fun setSelectedTopic(selectable: Selectable?) {
        this.selectedTopic = selectable
    }

    override fun setAttachments(attachments: ArrayList<Attachment>) {
        this.attachments = attachments
    }

    /**
     * The sharing data from the view model result is passed on unchanged.
     */
    private fun onTestAssigned(test: TestBaseModel, data: AppSharingData) {
        finishWithResult(test, data)
    }

    /**
     * Analytics are sent first, then a toast, then the result intent with "param_test" and
     * "PARAM_SHAREABILITY_DATA" before finishing. data is null when this is reached from the CMS
     * web view return.
     */
    private fun finishWithResult(test: TestBaseModel, data: AppSharingData?) {

        if (viewModel.isAnalyticsEnabled()) {
            if (test.testType == AppConstants.TestCategory.Online.value) {
                // Only TB_CMS is reported as "Real Time"; any other online type is reported as
                // "Default".
                val testType = if (test.onlineTestType == AppConstants.OnlineTestType.TB_CMS.value) "Real Time"
                else "Default"
                trackTestEvent("batch_online_test_assign", batch, testType)

            } else if (test.testType == AppConstants.TestCategory.Offline.value) {
                trackTestEvent("batch_class_test_assign", batch)
            }
        }

        // Practice tests send their own event with empty parameters, separate from the online and
        // offline events above.
        if (test.testType == AppConstants.TestCategory.Practice.value && viewModel.isAnalyticsEnabled()) {
            Analytics.trackEvent("DPP_assigned", HashMap<String, Any>(), this)
        }

        showToast(getString(R.string.test_assigned_successfully))
        val intent = Intent()
        intent.putExtra("param_test", test)
        intent.putExtra("PARAM_SHAREABILITY_DATA", data)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Batch fields are added only when a batch is given, and the environment type only when type
     * is non-null. Any exception is logged and swallowed, so analytics cannot stop the result from
     * being returned.
     */
    private fun trackTestEvent(event: String, batchModel: BatchBaseModel? = null, type: String? = null) {
        try {
            val params = HashMap<String, Any>()
            batchModel?.run {
                params["batch_id"] = batchId
                params["batch_name"] = name
                params["tutor_id"] = viewModel.tutorDetails().id
            }
            type?.let { params["test_environment_type"] = it }
            Analytics.trackEvent(event, params, this)
        } catch (e: Exception) {
            CollectionUtils.logException(e)
        }
    }

    override fun setNumberOfAttempts(numberOfAttempts: Long) {
        this.numberOfAttempts = numberOfAttempts
    }

    /**
     * Downstream choices are cleared when there was no previous chapter name, or when the name or
     * id differs. For example, going from chapter id 5 "Algebra" back to the same id and name
     * keeps the cached topics and test name. The incoming test then replaces the shared one.
     */
    override fun onChapterSelected(test: TestBaseModel) {
        if (this.test?.chapterName == null || this.test?.chapterName != test.chapterName || this.test?.chapterId != test.chapterId) {
            setSelectedTopics(null)
            setTopics(null)
            setSelectedTopic(null)
            setTestName(null)
        }
        this.test = test
        setToolbarTitle(getString(R.string.select_topic))
        showTopicFragment()
    }

    override fun setTopics(list: ArrayList<Topic>?) {
        this.topics = list
    }

    override fun setSelectedTopics(list: ArrayList<Topic>?) {
        this.selectedTopics = list
    }

    /**
     * Request code 101 is matched in onActivityResult to finish when the web view reports the
     * listing screen.
     */
    private fun openCmsUrl(title: String) {
        startActivityForResult(
            Intent(this, CMSWebviewActivity::class.java).putExtra(
                "PARAM_CMS_URL", title
            ), 101
        )
    }

    /**
     * PRO_PROFS tests get the deadline title; all other chosen tests get the start and end title.
     * Both open the timings step.
     */
    override fun onTestSelected(test: TestBaseModel) {
        this.test = test
        if (test.onlineTestType == AppConstants.OnlineTestType.PRO_PROFS.value) {
            setToolbarTitle(getString(R.string.select_deadline))
        } else {
            setToolbarTitle(getString(R.string.select_start_end_time))
        }
        showDateTimeFragment()
    }

    /**
     * The result is forwarded to the question paper fragment first, so pickers it started still
     * get their data even though the activity received the callback.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        supportFragmentManager.findFragmentByTag("PracticeTestQuestionPaperFragment")
            ?.onActivityResult(requestCode, resultCode, intent)
        // This is the return from UpdateBatchActivity, launched with 9432 from the missing-info
        // dialog. A valid returned batch code updates both the batch and the test. Batch details
        // are reloaded even when no intent came back.
        if (requestCode == 9432 && resultCode == 12311) {
            if (intent != null) {
                intent.getParcelableExtra<BatchBaseModel>("param_batch_details")
                    ?.let {
                        if (ViewUtils.isValid(it.batchCode)) {
                            batch?.batchCode = it.batchCode
                            test?.batchCode = it.batchCode
                        }
                    }
            }
            batch?.run { viewModel.loadBatchDetails(batchId, courseId) }
        }

        // Any other returned state from the web view leaves the user on the current step.
        if (requestCode == 101) {
            if (intent?.getStringExtra("PARAM_TEST_STATE") == AppConstants.TestScreen.TEST_LISTING_SCREEN.value) {
                test?.let {
                    finishWithResult(it, null)
                }
            }
        }
    }

    /**
     * The root and folder branches differ only in the folder id: root always passes null. The flag
     * passed on is true only when the organization's buildType equals 6, and it is false when
     * organization details are null.
     */
    private fun openFragment(tag: String, folderId: String?, batchId: Int?) {
        val brochureSelfEnabled = viewModel.organizationDetails()?.buildType == 6
        if (tag == AddTestsFragment.navigator.rootTag()) {
            supportFragmentManager.beginTransaction().replace(
                R.id.frame_layout,
                AddTestsFragment.navigator.newFragment(null, batchId, brochureSelfEnabled),
                tag
            ).addToBackStack(tag).commit()
        } else {
            supportFragmentManager.beginTransaction().replace(
                R.id.frame_layout,
                AddTestsFragment.navigator.newFragment(folderId, batchId, brochureSelfEnabled),
                tag
            ).addToBackStack(tag).commit()
        }
        currentFragmentTag = tag
    }

    /**
     * The cached chapters and selected chapter are passed in, so returning to this step restores
     * the earlier choice. Both are cleared when the subject changes.
     */
    private fun showChapterFragment() {
        fragmentTransaction = supportFragmentManager.beginTransaction()
        val chapterFragment = AppDownloadsAdapter.newInstance(test, chapters, selectedChapter)
        val tag = AppDownloadsAdapter.CHAPTER_TAG
        fragmentTransaction?.replace(R.id.frame_layout, chapterFragment, tag)?.addToBackStack(tag)

        fragmentTransaction?.commit()
        currentFragmentTag = AppDownloadsAdapter.CHAPTER_TAG
    }

    /**
     * Selecting a subject stores it on the test and opens the chapter step. With nothing selected,
     * only a toast is shown.
     */
    private fun showSubjectFragment() {
        fragmentTransaction = supportFragmentManager.beginTransaction()
        val frg = SelectItemFragment.newInstance(subjects, false, true)
        frg.setOnSelectedCallback {
            val tempSubject = frg.getSelectedItem()
            if (tempSubject != null) {
                selectedSubject = tempSubject
                // The previous subject id is kept so that choosing a different subject resets the
                // chapter selection below.
                val previousSubjectId = test?.subjectId
                test?.subjectId = tempSubject.itemId.toInt()
                test?.subjectName = tempSubject.itemName
                if (previousSubjectId != tempSubject.itemId.toInt()) {
                    setSelectedChapter(null)
                    setChapters(null)
                }
                setToolbarTitle(getString(R.string.select_chapter))
                showChapterFragment()
            } else {
                showToastRes(R.string.please_select_subject)
            }
        }
        // Each call registers one more back stack listener. Each listener is bound to the fragment
        // instance created in that call.
        supportFragmentManager.addOnBackStackChangedListener {
            // Restore the chosen subject when returning to the subject list
            if (currentFragmentTag == SelectItemFragment.TAG) {
                selectedSubject?.let { frg.setSelectedItem(it) }
            }
        }
        fragmentTransaction?.run {
            val tag = SelectItemFragment.TAG
            replace(R.id.frame_layout, frg, tag).addToBackStack(tag)
        }
        fragmentTransaction?.commit()
        currentFragmentTag = SelectItemFragment.TAG
    }

    /**
     * The cached topics, selections and test name are passed back in, so they survive returning
     * from the timings step.
     */
    private fun showTopicFragment() {
        fragmentTransaction = supportFragmentManager.beginTransaction()
        val topicsFragment = TopicsFragment.newInstance(
            test, topics, selectedTopics, selectedTopic, testName
        )
        val tag = TopicsFragment.TAG
        fragmentTransaction?.replace(R.id.frame_layout, topicsFragment, tag)?.addToBackStack(tag)
        fragmentTransaction?.commit()
        currentFragmentTag = TopicsFragment.TAG
    }

    /**
     * A totalMarks value that does not parse as an integer is sent as -1. For example, "50"
     * becomes 50 and "" becomes -1.
     */
    override fun onSectionsSaved(
        testSections: ArrayList<TestSections>?,
        totalMarks: String,
        publishDetailedTests: Boolean
    ) {
        viewModel.updateTestSections(test, testSections, totalMarks.toIntOrNull() ?: -1)
    }

    /**
     * Rebuilt on back navigation with the current test and batch choices, so earlier settings
     * reappear.
     */
    private fun showTestFragment() {
        fragmentTransaction = supportFragmentManager.beginTransaction()
        val testSettingsFragment = TestSettingsFragment.newInstance(
            test, batches, selectedBatch, false, -1
        )
        val testSettingsFragmentTag = TestSettingsFragment.TAG
        fragmentTransaction?.replace(R.id.frame_layout, testSettingsFragment, testSettingsFragmentTag)
            ?.addToBackStack(testSettingsFragmentTag)
        fragmentTransaction?.commit()
        currentFragmentTag = TestSettingsFragment.TAG
    }

    /**
     * All five calendars are passed in, so reopening the step shows previously picked times.
     */
    private fun showDateTimeFragment() {
        fragmentTransaction = supportFragmentManager.beginTransaction()
        val timingsFragment = TestTimingsFragment.newInstance(
            batch, test, dateCalendar, timeCalendar, startTimeCalendar, endTimeCalendar, resultTimeCalendar, false
        )
        val tag = TestTimingsFragment.TAG
        fragmentTransaction?.replace(R.id.frame_layout, timingsFragment, tag)?.addToBackStack(tag)
        fragmentTransaction?.commit()
        currentFragmentTag = TestTimingsFragment.TAG
    }

    /**
     * This literal tag must match the one checked in submitAttachments, uploadAttachments,
     * countUploadedAttachments, onActivityResult and onBackPressed.
     */
    private fun showQuestionPaperFragment() {
        val fragment = PracticeTestQuestionPaperFragment.newInstance(batch)
        supportFragmentManager.beginTransaction().replace(
            R.id.frame_layout, fragment, "PracticeTestQuestionPaperFragment"
        ).addToBackStack("PracticeTestQuestionPaperFragment").commit()
        currentFragmentTag = "PracticeTestQuestionPaperFragment"
    }

    private fun showDefineTestFragment() {
        fragmentTransaction = supportFragmentManager.beginTransaction()
        val testModeFactory = TestModeFragment.factory
        fragmentTransaction?.replace(R.id.frame_layout, testModeFactory.newInstance(), testModeFactory.tag())
            ?.addToBackStack(testModeFactory.tag())
        fragmentTransaction?.commit()
        currentFragmentTag = TestModeFragment.factory.tag()
    }

    /**
     * CLP_CMS and TB_CMS online tests take start, end and optional result times from their own
     * calendars. All other tests combine a date and a time into one timestamp. After that, offline
     * tests whose organization can define tests get an extra step; every other test is sent to
     * updateTestSections.
     */
    override fun onTimingsSubmitted() {
        if (test?.testType == AppConstants.TestCategory.Online.value &&
            (test?.onlineTestType == AppConstants.OnlineTestType.CLP_CMS.value ||
                    test?.onlineTestType == AppConstants.OnlineTestType.TB_CMS.value)
        ) {
            startTimeCalendar?.time?.time?.let {
                test?.startTime = DateUtils2.formatDateTime(it)
            }
            endTimeCalendar?.time?.time?.let {
                test?.endTime = DateUtils2.formatDateTime(it)
            }
            val resultCalendar = resultTimeCalendar
            // When result check is not YES, or no result calendar was picked, resultTime is
            // cleared so an earlier value is not sent.
            if (test?.resultCheck == AppConstants.YesNo.YES.value && resultCalendar != null) {
                resultCalendar.time?.time?.let {
                    test?.resultTime = DateUtils2.formatDateTime(it)
                }
            } else {
                test?.resultTime = null
            }
            test?.numberOfAttempts = numberOfAttempts
        } else {
            // The date comes from one picker and the hour and minute from another
            val calendar = dateCalendar
            // dateCalendar is changed in place. A date of the 5th with a time of 14:30 becomes the
            // 5th at 14:30, and the seconds keep whatever the date calendar held.
            if (calendar != null) {
                timeCalendar?.let {
                    calendar.set(Calendar.HOUR_OF_DAY, it.get(Calendar.HOUR_OF_DAY))
                    calendar.set(Calendar.MINUTE, it.get(Calendar.MINUTE))
                }
            }
            calendar?.time?.time?.let {
                val formattedTime = DateUtils2.formatDateTime(it)
                // For online tests outside the CMS types, the single timestamp is stored as the
                // end time. Offline and practice tests store it as the start time.
                if (test?.testType == AppConstants.TestCategory.Online.value) {
                    test?.endTime = formattedTime
                } else {
                    test?.startTime = formattedTime
                }
            }
        }
        // The return skips updateTestSections; onSectionsSaved calls it once the define-test step
        // finishes.
        if (viewModel.canDefineTest() && test?.testType == AppConstants.TestCategory.Offline.value) {
            setToolbarTitle(getString(R.string.define_test))
            showDefineTestFragment()
            return
        }
        // Sent with no sections and -1 as total marks.
        viewModel.updateTestSections(test, null, -1)
    }

    /**
     * Called at every step change. It re-attaches the toolbar as the support action bar and shows
     * the back arrow each time.
     */
    fun setToolbarTitle(title: String) {
        toolbar?.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * A fresh test is prefilled from the tutor and the batch, including the batch's subject. The
     * settings step is then shown, and batch data loads start.
     */
    private fun setupTest() {
        toolbar = findViewById(R.id.toolbar)
        test = TestBaseModel()
        test?.userId = viewModel.tutorId()
        test?.tutorName = viewModel.tutorName()
        test?.batchCode = batch?.batchCode
        test?.batchName = batch?.name
        test?.subjectName = batch?.subjectName
        batch?.run {
            test?.subjectId = subjectId
            test?.batchId = batchId
            setSelectedBatch(this)
        }
        setToolbarTitle(getString(R.string.assign_test))
        showTestFragment()
        viewModel.loadBatchByCode(batch?.batchCode)
        batch?.run { viewModel.loadBatchDetails(batchId, courseId) }
    }

    /**
     * Without the batch extra the activity shows an error and finishes before dependencies, the
     * test or the observers are set up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUpdateTestBinding.inflate(layoutInflater)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this, vmFactory).get(BatchDetailsViewModel::class.java)
        val batchDetails = intent?.getParcelableExtra<BatchBaseModel>("param_batch_details")
        if (intent != null && batchDetails != null) {
            batch = batchDetails
            injectDependencies()
            setupTest()
            observeViewModel()
        } else {
            showToastRes(R.string.error_creating_test)
            finish()
        }
    }

    /**
     * The test from the settings step replaces the shared one, and its type picks the route.
     * Offline goes to timings and practice goes to the question paper. For online tests, buildType
     * 6 opens the AddTests browser; otherwise the route depends on how many subjects were loaded.
     */
    override fun onTestTypeReady(test: TestBaseModel) {
        this.test = test
        if (test.testType == AppConstants.TestCategory.Offline.value) {
            setToolbarTitle(getString(R.string.select_test_time))
            showDateTimeFragment()
        } else if (test.testType == AppConstants.TestCategory.Practice.value) {
            setToolbarTitle(getString(R.string.upload_que_paper))
            showQuestionPaperFragment()
        } else {
            if (viewModel.organizationDetails() != null && viewModel.organizationDetails()?.buildType == 6) {
                openFragment(AddTestsFragment.navigator.rootTag(), null, test.batchId)
                setToolbarTitle(getString(R.string.select_test))
            } else {
                // With exactly one subject, it is chosen automatically and the subject step is
                // skipped. With none, the user is asked to add batch details.
                if (subjects.size > 0) {
                    if (subjects.size == 1) {
                        val selectable: Selectable = subjects[0]
                        selectedSubject = selectable
                        this@CreateTestActivity.test?.subjectId = selectable.itemId.toInt()
                        this@CreateTestActivity.test?.subjectName = selectable.getItemName()
                        val isChanged = this@CreateTestActivity.test?.subjectId != selectable.getItemId().toInt()
                        if (isChanged) {
                            setSelectedChapter(null)
                            setChapters(null)
                        }
                        setToolbarTitle(getString(R.string.select_chapter))
                        showChapterFragment()
                    } else {
                        setToolbarTitle(getString(R.string.select_subject))
                        showSubjectFragment()
                    }
                } else {
                    val dialog: Dialog = AlertDialog2(
                        this,
                        4,
                        R.drawable.ic_delete_dialog,
                        getString(R.string.missing_info),
                        getString(R.string.we_require_details_regarding_what_subjects),
                        getString(R.string.add_batch_details),
                        object : AlertDialog2.ConfirmDialogListener {
                            override fun onConfirm(which: Int) {
                                val intent = Intent(this@CreateTestActivity, UpdateBatchActivity::class.java)
                                intent.putExtra("param_batch_details", batch)
                                intent.putExtra("OPEN_FROM_SETTINGS", false)
                                // 9432 is matched in onActivityResult, which reloads batch details
                                // after the batch is updated.
                                startActivityForResult(intent, 9432)
                            }

                            override fun onCancel(which: Int) {
                            }
                        },
                        true,
                        getString(R.string.cancel),
                        true
                    )
                    // Only users granted edit access by applyBatchSettings see the dialog; others
                    // get a snackbar.
                    if (hasEditAccess) {
                        dialog.show()
                    } else showSnackbarRes(R.string.faculty_access_error)
                }
            }
        }
    }

    /**
     * Kept so the subject list can be restored to this choice when the user navigates back to it.
     */
    private var selectedSubject: Selectable? = null
    /**
     * The list is updated in place, then the menu is rebuilt because the step counter depends on
     * the subject count.
     */
    private fun updateSubjects(subjects: ArrayList<NameId>) {
        this@CreateTestActivity.subjects.clear()
        this@CreateTestActivity.subjects.addAll(subjects)
        invalidateOptionsMenu()
    }

    private var subjects = ArrayList<NameId>()

    /**
     * The single menu item shows a step counter chosen by test type and current step tag. Branches
     * are checked in order, so an online test with canDefineTest false and one subject uses the
     * four-step labels. For example, on the topics step it shows step_3_4.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        val menuItem = menu.findItem(R.id.option_1)
        val testType = test?.testType
        val showBrocherSelfSetting = viewModel.canDefineTest()
        val fragmentTag = currentFragmentTag

        menuItem.title = when {
            testType != null && testType == AppConstants.TestCategory.Offline.value -> {
                when (fragmentTag) {
                    TestSettingsFragment.TAG -> {
                        if (showBrocherSelfSetting) getString(R.string.step_1_to_3) else getString(R.string.step_1_2)
                    }
                    TestTimingsFragment.TAG -> {
                        if (showBrocherSelfSetting) getString(R.string.step_2_3) else getString(R.string.step_2_2)
                    }
                    TestModeFragment.factory.tag() -> {
                        getString(R.string.step_3_3)
                    }
                    else -> getString(R.string.step_2_2)
                }
            }
            testType != null && testType == AppConstants.TestCategory.Practice.value -> {
                if (fragmentTag == TestSettingsFragment.TAG) {
                    getString(R.string.step_1_4)
                } else {
                    getString(R.string.step_2_4)
                }
            }
            showBrocherSelfSetting && testType != null && testType == AppConstants.TestCategory.Online.value -> {
                when (fragmentTag) {
                    AddTestsFragment.navigator.rootTag(), AddTestsFragment.navigator.folderTag() -> getString(R.string.step_2_3)
                    TestTimingsFragment.TAG -> getString(R.string.step_3_3)
                    else -> getString(R.string.step_1_to_3)
                }
            }
            subjects.size == 1 -> {
                when (fragmentTag) {
                    TestSettingsFragment.TAG -> getString(R.string.step_1_4)
                    AppDownloadsAdapter.CHAPTER_TAG -> getString(R.string.step_2_4)
                    TopicsFragment.TAG -> getString(R.string.step_3_4)
                    TestTimingsFragment.TAG -> getString(R.string.step_4_4)
                    else -> ""
                }
            }
            testType != null && testType == AppConstants.TestCategory.Online.value -> {
                when (fragmentTag) {
                    TestSettingsFragment.TAG -> getString(R.string.step_1_5)
                    SelectItemFragment.TAG -> getString(R.string.step_2_5)
                    AppDownloadsAdapter.CHAPTER_TAG -> {
                        getString(R.string.step_3_5)
                    }
                    TopicsFragment.TAG -> {
                        getString(R.string.step_4_5)
                    }
                    TestTimingsFragment.TAG -> {
                        getString(R.string.step_5_5)
                    }
                    else -> ""
                }
            }
            else -> ""
        }
        return true
    }

    /**
     * The toolbar back arrow follows the same step navigation as the system back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The fragment back stack is never popped here. Each case pushes the previous step again and
     * resets the tag and title. For example, from the chapter step with two subjects it goes to
     * the subject list, and with one subject to settings. From settings the activity finishes. A
     * tag not listed here makes back do nothing.
     */
    override fun onBackPressed() {
        if (currentFragmentTag == TestSettingsFragment.TAG) {
            finish()
        } else if (currentFragmentTag == TestModeFragment.factory.tag()) {
            showDateTimeFragment()
            currentFragmentTag = TestTimingsFragment.TAG
            setToolbarTitle(getString(R.string.select_start_end_time))
        } else if (currentFragmentTag == AddTestsFragment.navigator.folderTag()) {
            openFragment(AddTestsFragment.navigator.rootTag(), null, test?.batchId)
            currentFragmentTag = AddTestsFragment.navigator.rootTag()
            setToolbarTitle(getString(R.string.select_test))
        } else if (currentFragmentTag == AddTestsFragment.navigator.rootTag() || currentFragmentTag == SelectItemFragment.TAG || (currentFragmentTag == AppDownloadsAdapter.CHAPTER_TAG && subjects.size <= 1)) {
            showTestFragment()
            currentFragmentTag = TestSettingsFragment.TAG
            setToolbarTitle(getString(R.string.assign_test))
        } else if (currentFragmentTag == AppDownloadsAdapter.CHAPTER_TAG && subjects.size > 1) {
            setToolbarTitle(getString(R.string.select_subject))
            currentFragmentTag = SelectItemFragment.TAG
            showSubjectFragment()
        } else if (currentFragmentTag == TopicsFragment.TAG) {
            showChapterFragment()
            currentFragmentTag = AppDownloadsAdapter.CHAPTER_TAG
            setToolbarTitle(getString(R.string.select_chapter))
        } else if (currentFragmentTag == TestTimingsFragment.TAG) {
            if (test?.testType == AppConstants.TestCategory.Offline.value) {
                showTestFragment()
                currentFragmentTag = TestSettingsFragment.TAG
                setToolbarTitle(getString(R.string.assign_test))
            } else if (viewModel.organizationDetails() != null && viewModel.organizationDetails()?.buildType == 6 && test?.testType == AppConstants.TestCategory.Online.value) {
                openFragment(AddTestsFragment.navigator.rootTag(), null, test?.batchId)
                currentFragmentTag = AddTestsFragment.navigator.rootTag()
                setToolbarTitle(getString(R.string.select_test))
            } else {
                showTopicFragment()
                currentFragmentTag = TopicsFragment.TAG
                setToolbarTitle(getString(R.string.select_topic))
            }
        } else if (currentFragmentTag == "PracticeTestQuestionPaperFragment") {
            showTestFragment()
            currentFragmentTag = TestSettingsFragment.TAG
            setToolbarTitle(getString(R.string.assign_test))
        }
    }


    /**
     * Recomputes the step counter each time the menu is prepared. Unlike onCreateOptionsMenu, it
     * has no single-subject case, so online tests without canDefineTest always get the five-step
     * labels here.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val menuItem = menu.findItem(R.id.option_1)
        val testType = test?.testType
        val showBrocherSelfSetting = viewModel.canDefineTest()
        val fragmentTag = currentFragmentTag

        menuItem.title = when {
            testType != null && testType == AppConstants.TestCategory.Offline.value -> {
                when (fragmentTag) {
                    TestSettingsFragment.TAG -> {
                        if (showBrocherSelfSetting) getString(R.string.step_1_to_3) else getString(R.string.step_1_2)
                    }
                    TestTimingsFragment.TAG -> {
                        if (showBrocherSelfSetting) getString(R.string.step_2_3) else getString(R.string.step_2_2)
                    }
                    TestModeFragment.factory.tag() -> {
                        getString(R.string.step_3_3)
                    }
                    else -> getString(R.string.step_2_2)
                }
            }
            testType != null && testType == AppConstants.TestCategory.Online.value -> {
                if (showBrocherSelfSetting) {
                    when (fragmentTag) {
                        AddTestsFragment.navigator.rootTag(), AddTestsFragment.navigator.folderTag() -> getString(R.string.step_2_3)
                        TestTimingsFragment.TAG -> getString(R.string.step_3_3)
                        else -> getString(R.string.step_1_to_3)
                    }

                } else {
                    when (fragmentTag) {
                        TestSettingsFragment.TAG -> {
                            getString(R.string.step_1_5)
                        }
                        SelectItemFragment.TAG -> {
                            getString(R.string.step_2_5)
                        }
                        AppDownloadsAdapter.CHAPTER_TAG -> {
                            getString(R.string.step_3_5)
                        }
                        TopicsFragment.TAG -> {
                            getString(R.string.step_4_5)
                        }
                        TestTimingsFragment.TAG -> {
                            getString(R.string.step_5_5)
                        }
                        else -> ""
                    }
                }
            }
            testType != null && testType == AppConstants.TestCategory.Practice.value -> {
                if (fragmentTag == TestSettingsFragment.TAG) getString(R.string.step_1_4) else getString(R.string.step_2_4)
            }
            else -> ""
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Only the type is changed; other test fields from earlier steps are left as they are.
     */
    override fun setTestType(testType: Int) {
        test?.testType = testType
        setToolbarTitle(getString(R.string.assign_test))
    }

    /**
     * The boolean is stored on the test as 1 or 0.
     */
    override fun setResultSms(resultSms: Boolean) {
        if (resultSms) test?.resultSMS = 1
        else test?.resultSMS = 0
    }

    override fun setNegativeMarks(negativeMarks: Double) {
        this.negativeMarks = negativeMarks
    }

    override fun setPassingMarks(passingMarks: Double) {
        this.passingMarks = passingMarks
    }

    override fun setDateCalendar(dateCalendar: Calendar) {
        this.dateCalendar = dateCalendar
    }

    /**
     * Access is granted when the tutor's id appears among the owners, or when any co-owner
     * setting's type matches text_batch_caps, ignoring case. Nothing resets it, so repeated
     * results can only grant access.
     */
    private fun applyBatchSettings(settingsResult: BatchSettingsModel.BatchSettings) {
        settingsResult.owner?.let { it ->
            it.forEach {
                if (viewModel.tutorId() == it.id) {
                    hasEditAccess = true
                }
            }
        }

        settingsResult.batchCoownerSettings?.let { it ->
            it.forEach {
                if (it.type.equals(getString(R.string.text_batch_caps), ignoreCase = true)) {
                    hasEditAccess = true
                }
            }
        }
    }

    override fun setEndTimeCalendar(endTimeCalendar: Calendar) {
        this.endTimeCalendar = endTimeCalendar
    }

    override fun setResultTimeCalendar(resultTimeCalendar: Calendar) {
        this.resultTimeCalendar = resultTimeCalendar
    }

    /**
     * Cleared together with chapters when the subject changes.
     */
    override fun setSelectedChapter(selectedChapter: Selectable?) {
        this.selectedChapter = selectedChapter
    }

    private var selectedChapter: Selectable? = null


}
