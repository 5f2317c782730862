/*
 * Shows a tutor one student's homework submission and lets them change its status, write remarks
 * and attach images, documents and voice memos before submitting. The screen starts from three int
 * extras, asks the presenter for the submission detail, and fills itself in
 * onStudentHwDetailLoaded, which also sorts existing remark attachments into image, document and
 * audio lists, each shown by its own adapter. New files come from a picker, from a doodle editor
 * round trip for photos, or from a press-and-hold recorder, and join those same lists. Submitting
 * first uploads every attachment whose url is blank through AttachmentUploadTask, then sends a
 * JSON body built from the SMS checkbox, the remarks, the selected status and all attachments. The
 * pairs status/selectedStatus and tutorRemarks/remarksText decide in updateSubmitState whether the
 * submit button does anything.
 */
package co.valmera.app.ui.tutor.batchdetails.homework.studenthw

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager

import co.valmera.app.R
import co.valmera.app.data.model.homework.AssignmentStudentDetail
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.picker.PickerUtil

import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.xprep.library.doodling.DoodleActivity
import com.xprep.library.doodling.models.SelectedFile

import gf.AppDownloadsAdapter

import j9.AttachmentUploadTask

import java.io.File
import java.util.ArrayList
import java.util.HashSet
import java.util.Locale

import javax.inject.Inject

import utils.StringUtils

import co.valmera.app.databinding.ActivityStudentHwBinding

import dialogs.AlertDialog2

import mf.StudentHwPresenter
import mf.StudentHwView

import utils.AppConstants
import utils.DateUtils2
import mj.FileSizeValidator
import mj.FileUtils
import utils.ImageLoader
import mj.MediaSaver
import utils.PermissionUseCase

import droidninja.filepicker.models.sort.SortingTypes
import droidninja.filepicker.FilePickerBuilder
import data.DataManager

import co.valmera.app.ui.tutor.batchdetails.homework.detail.HomeworkAttachmentAdapter

/**
 * Acts as the presenter's view and as the click listener for the answers list; the presenter must
 * be attached before initViews runs, because building the attach sheet already queries it.
 */
class StudentHwActivity : BaseActivity(), StudentHwView, HomeworkAttachmentAdapter.AttachmentClickListener {

    companion object

    /**
     * Created in onCreate before anything else, so every later method can touch views through it.
     */
    private lateinit var binding: ActivityStudentHwBinding
    /**
     * Built at the end of onCreate, after initViews, so it only exists on the success path; the
     * camera, photo and document openers use it.
     */
    private lateinit var pickerUtil: PickerUtil
    /**
     * Adjusted when attachments are loaded, added or removed; the limit checks themselves recount
     * the three lists directly instead of reading this field.
     */
    private var attachmentCount = 0


    @Inject
    lateinit var dataManager: DataManager

    @Inject
    lateinit var presenter: StudentHwPresenter<StudentHwView>

    /**
     * Read from PARAM_STUDENT_HW_ID and passed with hwId to every presenter call that loads, saves
     * or submits this submission.
     */
    private var studentHwId = 0
    private var hwId = 0
    /**
     * Upper bound on images, documents and voice memos combined, and the max count handed to
     * PickerUtil. With 12 images, 5 documents and 3 memos the total is 20, so every add path shows
     * the limit toast instead.
     */
    private var maxAttachments = 20
    /**
     * Status as loaded from the server, lowercased with the default locale; it never changes
     * afterwards and is the baseline for detecting a status change.
     */
    private var status: String = ""
    /**
     * Remarks as loaded from the server; compared exactly, case included, with remarksText.
     */
    private var tutorRemarks: String = ""
    /**
     * Status currently chosen through the tabs. It starts equal to status and is what the request
     * body sends.
     */
    private var selectedStatus: String = ""
    /**
     * Live text of the remarks field, kept up to date by the TextWatcher; that includes the
     * setText call during loading.
     */
    private var remarksText: String = ""
    /**
     * These three lists are handed to the three adapters in setupAttachmentLists and modified in
     * place, with notifyDataSetChanged called after each change.
     */
    private var imageAttachments = arrayListOf<Attachment>()
    private var documentAttachments = arrayListOf<Attachment>()
    private var audioAttachments = arrayListOf<Attachment>()
    private var imageAdapter: AppDownloadsAdapter? = null
    private var documentAdapter: AppDownloadsAdapter? = null
    private var audioAdapter: AppDownloadsAdapter? = null
    private var attachSheet: BottomSheetDialog? = null
    private var answersAdapter: HomeworkAttachmentAdapter? = null
    /**
     * Stays -1 only until onCreate reads PARAM_BATCH_ID; if the extra is missing the screen
     * finishes before this value is used.
     */
    private var batchId = -1
    /**
     * Gate checked by onSubmitClicked. The button stays enabled in every state, so a tap only does
     * something while this flag is true.
     */
    private var canSubmit: Boolean = false
    private var statusSheet: BottomSheetDialog? = null

    /**
     * Wall-clock time when recording started, used by stopRecording to throw away clips of one
     * second or less.
     */
    private var recordStartTime: Long = 0
    private var mediaRecorder: MediaRecorder? = null


    /**
     * True only between a successful start() and stopRecording, so a finger lift after a failed
     * start does not try to stop the recorder.
     */
    private var isRecording: Boolean = false
    private var voiceAnimationView: LottieAnimationView? = null
    /**
     * The memo being recorded, holding only its output path; stopRecording adds it to
     * audioAttachments unless the clip was too short.
     */
    private var pendingVoiceAttachment: Attachment? = null


    /**
     * Must run before initViews: the graph supplies dataManager and presenter, and onAttach
     * registers this activity as the presenter's view.
     */
    private fun injectDependencies() {
        appComponent.inject(this)
        presenter.onAttach(this)
    }

    // ---------------- initViews ----------------

    private fun initViews() {
        // The steps below have an order: the adapters and lists are set up before
        // fetchStudentHwDetail, because onStudentHwDetailLoaded fills them and uses the three
        // adapters with !!.
        setupToolbar()
        presenter.setBatchId(batchId.toString())
        // The answers adapter starts empty and is filled by updateList once the detail arrives.
        answersAdapter = HomeworkAttachmentAdapter(this, ArrayList(), batchId.toString(), this)
        answersAdapter?.setHomeworkIds(hwId.toString(), studentHwId.toString())

        binding.rvAnswers.layoutManager = LinearLayoutManager(this)
        binding.rvAnswers.adapter = answersAdapter
        // Nested scrolling is turned off on the remarks field and on every list, so the page
        // scrolls as a whole.
        ViewCompat.setNestedScrollingEnabled(binding.etRemarks, false)
        ViewCompat.setNestedScrollingEnabled(binding.rvAnswers, false)
        ViewCompat.setNestedScrollingEnabled(binding.rvImages, false)
        ViewCompat.setNestedScrollingEnabled(binding.rvDocuments, false)
        ViewCompat.setNestedScrollingEnabled(binding.rvAudio, false)
        setupAttachSheet()
        setupStatusSheet()
        setupAttachmentLists()
        presenter.fetchStudentHwDetail(hwId, studentHwId)

        binding.tvViewMore.setOnClickListener { onViewMoreClicked(it) }
        binding.tvViewLess.setOnClickListener { onViewLessClicked(it) }
        binding.tvSubmitted.setOnClickListener { onSubmittedTabClicked(it) }
        binding.tvApproved.setOnClickListener { onApprovedTabClicked(it) }
        binding.tvRejected.setOnClickListener { onRejectedTabClicked(it) }

        binding.etRemarks.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Any edit, including the programmatic setText of the loaded remarks, stores the text
            // and re-evaluates whether submit is allowed.
            override fun afterTextChanged(s: Editable?) {
                remarksText = s.toString()
                updateSubmitState()
            }
        })
        // The whole SMS row toggles the checkbox, but only while updateSubmitState or enableSubmit
        // has left it enabled.
        binding.llSendSms.setOnClickListener { onSendSmsToggleClicked(it) }
        binding.btnSubmit.setOnClickListener { onSubmitClicked(it) }
        binding.llAddAttachment.setOnClickListener { onAddAttachmentClicked(it) }

        binding.tvPendingAction.setOnClickListener { onSaveStatusClicked(it) }
        binding.ivStatusInfo.setOnClickListener { onStatusSheetOpenClicked(it) }
    }

    /**
     * View more and view less swap visibility and tell the adapter whether to list all answers or
     * only a shortened list.
     */
    private fun onViewMoreClicked(view: View?) {
        binding.tvViewMore.visibility = View.GONE
        binding.tvViewLess.visibility = View.VISIBLE
        answersAdapter?.setShowAll(true)
    }

    private fun onViewLessClicked(view: View?) {
        binding.tvViewMore.visibility = View.VISIBLE
        binding.tvViewLess.visibility = View.GONE
        answersAdapter?.setShowAll(false)
    }

    private fun onStatusSheetOpenClicked(view: View?) {
        statusSheet?.show()
    }

    /**
     * Reached from tvPendingAction, which is visible only in the pending state; the presenter's
     * reply comes back through onStatusUpdated.
     */
    private fun onSaveStatusClicked(view: View?) {
        presenter.saveStatus(hwId, studentHwId)
    }

    /**
     * Clears focus and hides the keyboard before the sheet opens. The limit counts the three
     * lists, so with 20 items already attached the sheet never opens.
     */
    private fun onAddAttachmentClicked(view: View?) {
        clearRemarksFocus()
        if (imageAttachments.size + documentAttachments.size + audioAttachments.size >= maxAttachments)
            showToastRes(R.string.cant_add_more_than_20_file)
        else attachSheet?.show()
    }

    /**
     * Only a rejection needs a confirmation first, because it cannot be resubmitted; any other
     * changed status goes straight to the upload-then-submit path.
     */
    private fun onSubmitClicked(view: View?) {
        if (canSubmit) {
            if (selectedStatus.equals("rejected", ignoreCase = true))
                showRejectConfirmation()
            else {
                submitWithSizeCheck()
            }
        }
    }

    private fun onSendSmsToggleClicked(view: View?) {
        if (binding.cbSendSms.isEnabled)
            binding.cbSendSms.isChecked = !binding.cbSendSms.isChecked
    }

    /**
     * Each status tab sets selectedStatus, highlights itself, resets the other two tabs to the
     * outlined style and re-runs updateSubmitState. Choosing the loaded status again with
     * unchanged remarks turns submit off again.
     */
    private fun onRejectedTabClicked(view: View?) {
        selectedStatus = "rejected"
        ImageLoader.setTextColors(binding.tvRejected, "#FFFFFF", "#FFFFFF")
        ImageLoader.setTextColors(binding.tvApproved, "#000000", "#000000")
        ImageLoader.setTextColors(binding.tvSubmitted, "#000000", "#000000")
        binding.tvRejected.setBackgroundResource(R.drawable.shape_rectangle_filled_red_r6)
        binding.tvApproved.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r6)
        binding.tvSubmitted.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r6)
        updateSubmitState()
    }

    /**
     * Builds an informational sheet: the three coloured labels only get tinted backgrounds, and
     * the cancel and close views dismiss it.
     */
    private fun setupStatusSheet() {
        statusSheet = BottomSheetDialog(this)
        val statusSheetView = layoutInflater.inflate(R.layout.layout_bottom_sheet_student_hw, null)
        val otpCancelTextView = statusSheetView.findViewById<Button>(R.id.tv_cancel)
        val closeImageView = statusSheetView.findViewById<ImageView>(R.id.iv_close)
        val tvSubmitted = statusSheetView.findViewById<TextView>(R.id.tv_submitted)
        val tvApproved = statusSheetView.findViewById<TextView>(R.id.tv_approved)
        val tvRejected = statusSheetView.findViewById<TextView>(R.id.tv_rejected)

        ImageLoader.setDrawableTint(
            tvSubmitted.background,
            Color.parseColor("#B6F0FF")
        )
        ImageLoader.setDrawableTint(
            tvApproved.background,
            Color.parseColor("#B4F0BD")
        )
        ImageLoader.setDrawableTint(
            tvRejected.background,
            Color.parseColor("#FFC2C2")
        )


        otpCancelTextView.setOnClickListener { onStatusSheetCancelClicked(it) }
        closeImageView.setOnClickListener { onStatusSheetClosed(it) }


        statusSheet?.setContentView(statusSheetView)
        // The peek height is set to the full display height, so the sheet opens fully expanded
        // instead of at its default partial height.
        statusSheet?.behavior?.apply {
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            setPeekHeight(displayMetrics.heightPixels, false)
        }
    }

    private fun onStatusSheetClosed(it: View?) {
        statusSheet?.dismiss()
    }

    private fun onStatusSheetCancelClicked(it: View?) {
        statusSheet?.dismiss()
    }

    private fun onApprovedTabClicked(view: View?) {
        selectedStatus = "approved"
        ImageLoader.setTextColors(binding.tvApproved, "#FFFFFF", "#FFFFFF")
        ImageLoader.setTextColors(binding.tvSubmitted, "#000000", "#000000")
        ImageLoader.setTextColors(binding.tvRejected, "#000000", "#000000")
        binding.tvApproved.setBackgroundResource(R.drawable.shape_rectangle_filled_green_r6)
        binding.tvSubmitted.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r6)
        binding.tvRejected.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r6)
        updateSubmitState()
    }

    private fun onSubmittedTabClicked(view: View?) {
        selectedStatus = "submitted"
        ImageLoader.setTextColors(binding.tvSubmitted, "#FFFFFF", "#FFFFFF")
        ImageLoader.setTextColors(binding.tvApproved, "#000000", "#000000")
        ImageLoader.setTextColors(binding.tvRejected, "#000000", "#000000")
        binding.tvSubmitted.setBackgroundResource(R.drawable.shape_rectangle_filled_blue_r6)
        binding.tvApproved.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r6)
        binding.tvRejected.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r6)
        updateSubmitState()
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = getString(R.string.assignment)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Builds the attach menu once. Every option dismisses the sheet before acting, and the voice
     * memo row becomes visible and clickable only when the presenter's voice memo setting equals
     * the YES flag value.
     */
    private fun setupAttachSheet() {
        attachSheet = BottomSheetDialog(this)
        val attachSheetView = layoutInflater.inflate(R.layout.layout_bottom_sheet_attach_new, null)
        val llVoiceMemo = attachSheetView.findViewById<LinearLayout>(R.id.ll_voice_memo)
        val llDoc = attachSheetView.findViewById<LinearLayout>(R.id.ll_doc)
        val llImage = attachSheetView.findViewById<LinearLayout>(R.id.ll_image)
        val llCameraImage = attachSheetView.findViewById<LinearLayout>(R.id.ll_camera_image)
        val cancelButton = attachSheetView.findViewById<Button>(R.id.tv_cancel)
        val closeImageView = attachSheetView.findViewById<ImageView>(R.id.iv_close)
        // voice memos are offered only when enabled for this account
        if (presenter.getVoiceMemoSetting() == AppConstants.FlagValue.YES.value) {
            llVoiceMemo.visibility = View.VISIBLE
            llVoiceMemo.setOnClickListener { onVoiceMemoClicked(it) }
        }
        llDoc.setOnClickListener { onDocClicked(it) }
        llImage.setOnClickListener { onImageClicked(it) }
        llCameraImage.setOnClickListener { onCameraClicked(it) }
        closeImageView.setOnClickListener { onAttachSheetClosed(it) }
        cancelButton.setOnClickListener { onAttachCancelClicked(it) }
        attachSheet?.setContentView(attachSheetView)
    }

    /**
     * The three attachment lists use the same adapter setup and each wires its remove callback to
     * the matching remove method.
     */
    private fun setupAttachmentLists() {
        binding.rvImages.setHasFixedSize(true)
        binding.rvImages.layoutManager = LinearLayoutManager(this)
        imageAdapter = AppDownloadsAdapter(this, imageAttachments, presenter, false, true)
        binding.rvImages.adapter = imageAdapter
        imageAdapter?.setOnRemoveListener { removeImageAttachment(it) }

        binding.rvDocuments.setHasFixedSize(true)
        binding.rvDocuments.layoutManager = LinearLayoutManager(this)
        documentAdapter = AppDownloadsAdapter(this, documentAttachments, presenter, false, true)
        binding.rvDocuments.adapter = documentAdapter
        documentAdapter?.setOnRemoveListener { removeDocumentAttachment(it) }

        binding.rvAudio.setHasFixedSize(true)
        binding.rvAudio.layoutManager = LinearLayoutManager(this)
        audioAdapter = AppDownloadsAdapter(this, audioAttachments, presenter, false, true)
        binding.rvAudio.adapter = audioAdapter
        audioAdapter?.setOnRemoveListener { removeAudioAttachment(it) }
    }


    /**
     * Clicks on answer items take no action on this screen.
     */
    override fun onAttachmentClicked(item: Attachment) {
    }

    /**
     * Shows the content container first, so an empty layout still appears when the detail is null;
     * everything else is skipped in that case.
     */
    override fun onStudentHwDetailLoaded(detail: AssignmentStudentDetail?) {
        binding.llContent.visibility = View.VISIBLE
        if (detail != null) {
            ImageLoader.loadImageWithInitials(binding.ivStudent, detail.imageUrl, detail.studentName)
            binding.tvStudentName.text = detail.studentName
            detail.answers?.let { answers ->
                if (answers.size > 0) {
                    binding.tvAnswersCount.text = getString(R.string.answers_counts, answers.size)
                    answersAdapter?.updateList(answers)
                    // With fewer than three answers, both the view more and view less links are
                    // hidden. With three or more, their layout visibility is left as it is.
                    if (answers.size < 3) {
                        binding.tvViewMore.visibility = View.GONE
                        binding.tvViewLess.visibility = View.GONE
                    }
                } else {
                    binding.tvViewMore.visibility = View.GONE
                    binding.tvViewLess.visibility = View.GONE
                }
            }
            // Both times are parsed as longs and compared; the late-submission label and colour
            // are used only when submittedOn is strictly after submissionDate. For example, a due
            // value of 1000 and a submitted value of 1500 is shown as late, while equal values are
            // not.
            detail.submittedOn?.let { submittedOn ->
                val submittedAt = submittedOn.toLong()
                detail.submissionDate?.let { submissionDate ->
                    if (submissionDate.toLong() < submittedAt) {
                        binding.tvSubmittedOn.text =
                            getString(R.string.date_late_submission, DateUtils2.formatDateTime(submittedAt))
                        ImageLoader.setTextColors(binding.tvSubmittedOn, "#FF4058", "#FF4058")
                    } else {
                        binding.tvSubmittedOn.text = DateUtils2.formatDateTime(submittedAt)
                        ImageLoader.setTextColors(binding.tvSubmittedOn, "#DE000000", "#DE000000")
                    }
                }
            }
            tutorRemarks = detail.tutorRemarks ?: ""
            binding.etRemarks.setText(tutorRemarks)
            // Moves the cursor to the end of the loaded remarks.
            binding.etRemarks.setSelection(binding.etRemarks.text.toString().length)
            // Lowercasing lets the when below match the branch strings whatever case the server
            // sends. A status that matches no branch leaves the views as the layout defines them.
            status = detail.status?.lowercase(Locale.getDefault()) ?: ""
            ImageLoader.setDrawableTint(binding.tvStatus.background, Color.parseColor(detail.statusColor))
            binding.tvStatus.text = detail.statusValueToShow
            // Starting selectedStatus equal to status makes updateSubmitState treat an untouched
            // screen as having nothing to submit.
            selectedStatus = status
            when (status) {
                "pending" -> {
                    binding.llStatusTabs.visibility = View.GONE
                    binding.tvStatusTitle.visibility = View.GONE
                    binding.tvNotSubmitted.visibility = View.VISIBLE
                    binding.tvPendingAction.visibility = View.VISIBLE
                    binding.llRemarks.visibility = View.GONE
                    binding.llRemarksAttachments.visibility = View.GONE
                    // A pending submission normally hides remarks and attachments; a
                    // showOnPendingState value of 1 shows them again and hides the answer count
                    // and the not-submitted label.
                    if (detail.showOnPendingState == 1) {
                        binding.llRemarksAttachments.visibility = View.VISIBLE
                        binding.llRemarks.visibility = View.VISIBLE
                        binding.tvAnswersCount.visibility = View.GONE
                        binding.tvNotSubmitted.visibility = View.GONE
                    }
                }

                "rejected" -> {
                    binding.llRemarks.visibility = View.VISIBLE
                    binding.llStatusTabs.visibility = View.VISIBLE
                    binding.tvStatusTitle.visibility = View.VISIBLE
                    binding.llRemarksAttachments.visibility = View.VISIBLE
                    binding.tvNotSubmitted.visibility = View.GONE
                    binding.tvPendingAction.visibility = View.GONE
                    binding.tvRejected.setBackgroundResource(R.drawable.shape_rectangle_filled_red_r6)
                    ImageLoader.setTextColors(binding.tvRejected, "#FFFFFF", "#FFFFFF")
                    binding.tvRejected.text = detail.statusValueToShow
                }

                "not submitted" -> {
                    binding.llRemarks.visibility = View.GONE
                    binding.llStatusTabs.visibility = View.GONE
                    binding.tvStatusTitle.visibility = View.GONE
                    binding.llRemarksAttachments.visibility = View.GONE
                    binding.tvNotSubmitted.visibility = View.VISIBLE
                    binding.tvPendingAction.visibility = View.GONE
                }

                "submitted" -> {
                    binding.llRemarks.visibility = View.VISIBLE
                    binding.llStatusTabs.visibility = View.VISIBLE
                    binding.tvStatusTitle.visibility = View.VISIBLE
                    binding.llRemarksAttachments.visibility = View.VISIBLE
                    binding.tvNotSubmitted.visibility = View.GONE
                    binding.tvPendingAction.visibility = View.GONE
                    binding.tvSubmitted.setBackgroundResource(R.drawable.shape_rectangle_filled_blue_r6)
                    ImageLoader.setTextColors(binding.tvSubmitted, "#FFFFFF", "#FFFFFF")
                    binding.tvSubmitted.text = detail.statusValueToShow
                }

                "approved" -> {
                    binding.llRemarks.visibility = View.VISIBLE
                    binding.llStatusTabs.visibility = View.VISIBLE
                    binding.tvStatusTitle.visibility = View.VISIBLE
                    binding.llRemarksAttachments.visibility = View.VISIBLE
                    binding.tvNotSubmitted.visibility = View.GONE
                    binding.tvPendingAction.visibility = View.GONE
                    binding.tvApproved.setBackgroundResource(R.drawable.shape_rectangle_filled_green_r6)
                    ImageLoader.setTextColors(binding.tvApproved, "#FFFFFF", "#FFFFFF")
                    binding.tvApproved.text = detail.statusValueToShow
                }
            }
            // Existing remark attachments are sorted by the mime type of their url: images first,
            // then documents, and everything else falls through to the audio list.
            detail.remarksAttachments?.let { remarksAttachments ->
                for (attachment in remarksAttachments) {
                    val mimeType = presenter.getMimeType(attachment.url)
                    if (FileUtils.isImageFile(mimeType)) {
                        imageAttachments.add(attachment)
                        continue
                    }
                    if (FileUtils.isDocumentFile(mimeType)) {
                        documentAttachments.add(attachment)
                        continue
                    }
                    audioAttachments.add(attachment)
                }
                imageAdapter?.notifyDataSetChanged()
                documentAdapter?.notifyDataSetChanged()
                audioAdapter?.notifyDataSetChanged()
                // Counts items through the adapters, which exist because setupAttachmentLists ran
                // earlier in initViews.
                attachmentCount =
                    imageAdapter!!.itemCount + documentAdapter!!.itemCount + audioAdapter!!.itemCount
            }
        }
    }


    // ---------------- lifecycle ----------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStudentHwBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // All three ids are required. Without them the screen finishes before injection, so
        // presenter stays uninitialized, which is why onDestroy checks isInitialized.
        if (!intent.hasExtra("PARAM_STUDENT_HW_ID") ||
            !intent.hasExtra("PARAM_HW_ID") ||
            !intent.hasExtra("PARAM_BATCH_ID")) {
            finish()
            showToastRes(R.string.error_loading_homework_try_again)
            return
        }

        // The default of 0 is never used in practice, because the hasExtra check above has already
        // returned when an extra is missing.
        studentHwId = intent.getIntExtra("PARAM_STUDENT_HW_ID", 0)
        hwId = intent.getIntExtra("PARAM_HW_ID", 0)
        batchId = intent.getIntExtra("PARAM_BATCH_ID", 0)
        injectDependencies()
        initViews()

        // Routes picker results: documents go through the keep/drop merge in handleDocumentUris,
        // while gallery photos and a single camera capture both go to handlePhotoUris and then on
        // to the doodle editor. A null capture becomes an empty list.
        pickerUtil = PickerUtil(
            activity = this,
            maxCount = maxAttachments,
            callback = this,
            onDocumentsPicked = { uris ->
                handleDocumentUris(ArrayList(uris))
            },
            onPhotosPicked = { uris ->
                handlePhotoUris(ArrayList(uris))
            },
            onImageCaptured = { uri ->
                val uriList = ArrayList<Uri>()
                uri?.let { uriList.add(it) }
                handlePhotoUris(uriList)
            }
        )
    }

    /**
     * Detaches only if injection ran, and releases a recorder left over from an interrupted or
     * failed recording.
     */
    override fun onDestroy() {
        if (::presenter.isInitialized) presenter.onDetach()
        mediaRecorder?.release()
        mediaRecorder = null
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == android.R.id.home) {
            onBackPressed(); true
        } else super.onOptionsItemSelected(item)

    /**
     * Called by the presenter through the view interface; it closes the screen with RESULT_OK.
     */
    override fun onCloseRequested() {
        finishWithResult()
    }

    /**
     * Both branches show the same saved dialog, whose confirm button closes the screen with
     * RESULT_OK.
     */
    override fun onStatusUpdated() {
        if (selectedStatus.equals("rejected", ignoreCase = true))
            showStatusSavedDialog()
        else showStatusSavedDialog()
    }


    private fun showStatusSavedDialog() {
        AlertDialog2(
            this, 1, R.drawable.ic_blue_circle_tick,
            getString(R.string.assignment_status_saved),
            getString(R.string.status_of_student_assignment_saved),
            getString(R.string.dismiss),
            object : AlertDialog2.ConfirmDialogListener {
                override fun onConfirm(tag: Int) {
                    finishWithResult()
                }

                override fun onCancel(tag: Int) {}
            }, false, "", false
        ).show()
    }


    /**
     * RESULT_OK tells the launching screen that this submission may have changed.
     */
    private fun finishWithResult() {
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Press-and-hold recording: pressing starts the recorder, and lifting the finger dismisses the
     * dialog and stops it, but only if start succeeded. Returning false leaves the touch
     * unconsumed.
     */
    private fun onRecordTouch(
        dialog: Dialog,
        view: View?,
        event: MotionEvent
    ): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> startRecording()

            MotionEvent.ACTION_UP -> {
                if (isRecording) {
                    if (dialog.isShowing)
                        dialog.dismiss()
                    stopRecording()
                }
            }
        }

        return false
    }

    /**
     * Removing an audio item always lowers attachmentCount, while the image and document versions
     * lower it only for items whose id is not -1. All three turn submit on through enableSubmit.
     */
    private fun removeAudioAttachment(view: Attachment?) {
        audioAttachments.remove(view)
        attachmentCount--
        enableSubmit()
        audioAdapter?.notifyDataSetChanged()
    }

    private fun removeImageAttachment(item: Attachment?) {
        imageAttachments.remove(item)
        if (item != null && item.id != -1)
            attachmentCount--
        enableSubmit()
        imageAdapter?.notifyDataSetChanged()
    }

    private fun removeDocumentAttachment(item: Attachment?) {
        documentAttachments.remove(item)
        if (item != null && item.id != -1)
            attachmentCount--
        enableSubmit()
        documentAdapter?.notifyDataSetChanged()
    }

    private fun clearRemarksFocus() {
        binding.etRemarks.clearFocus()
        hideKeyboard()
    }

    /**
     * The camera, document and photo openers repeat the combined limit check before launching the
     * picker, because they can also be reached from permission callbacks.
     */
    private fun openCamera() {
        if (imageAttachments.size + documentAttachments.size + audioAttachments.size >= maxAttachments)
            showToast(getString(R.string.cant_add_more_than_20_file))
        else pickerUtil.launchPicker("camera", false)
    }

    private fun openDocumentPicker() {
        if (imageAttachments.size + documentAttachments.size + audioAttachments.size >= maxAttachments)
            showToast(getString(R.string.cant_add_more_than_20_file))
        else pickerUtil.launchPicker("document", true)
    }

    private fun openPhotoPicker() {
        if (imageAttachments.size + documentAttachments.size + audioAttachments.size >= maxAttachments)
            showToast(getString(R.string.cant_add_more_than_20_file))
        else pickerUtil.launchPicker("photo", true)
    }


    /**
     * The selected files go to the doodle editor, and the result comes back to onActivityResult
     * under the same request code 12345.
     */
    private fun openDoodle(list: ArrayList<SelectedFile>) {
        val intent = Intent(this, DoodleActivity::class.java)
        intent.putParcelableArrayListExtra("FILE_PATHS_LIST", list)
        startActivityForResult(intent, 12345)
    }

    /**
     * Handles only the doodle editor's result. It assumes the editor always returns the
     * EDITED_IMAGE_PATHS list, and an empty list does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 12345 && resultCode == RESULT_OK && data != null) {
            val list = data.getParcelableArrayListExtra<SelectedFile>("EDITED_IMAGE_PATHS")!!
            if (list.isEmpty()) return
            val isMoreImagesRequest = data.getBooleanExtra("IS_MORE_IMAGES_REQUEST", false)

            // The editor may ask for more images. The photo picker then reopens with the current
            // files preselected and a max count equal to the free slots, clamped at 0. For
            // example, 3 audio, 15 images and 4 documents gives 20 - 22 = -2, so the max count
            // becomes 0.
            if (isMoreImagesRequest) {
                if (isPermissionGranted(Manifest.permission.CAMERA)) {
                    val selectedUris = list.mapNotNull { it.uri }
                    val remainingCount =
                            maxAttachments-(audioAttachments.size + imageAttachments.size + documentAttachments.size)
                    FilePickerBuilder.getInstance()
                            .setMaxCount(if (remainingCount >= 0) remainingCount else 0)
                            .setActivityTheme(R.style.FilePickerTheme)
                        .enableCameraSupport(true)
                        .setSelectedFiles(selectedUris.toCollection(ArrayList()))
                        .sortDocumentsBy(SortingTypes.NONE)
                        .pickPhoto(this)
                } else {
                    // Without camera permission it asks through the CameraMoreImages use case with
                    // request code 1017 instead of opening the picker.
                    requestPermissions(
                        PermissionUseCase.CameraMoreImages(
                            1017,
                            presenter.getPermissionRequest(Manifest.permission.CAMERA)
                        )
                    )
                }
            } else {
                // Edited images become new image attachments built from their file paths. This is
                // the only place photos are added to imageAttachments; handlePhotoUris itself adds
                // nothing.
                for (selectedFile in list) imageAttachments.add(FileUtils.createAttachment(selectedFile.filePath.toString(), this))
                imageAdapter?.notifyDataSetChanged()
            }
        }
    }


    /**
     * Main submit path. With no pending local files it submits at once; otherwise every pending
     * file that exists must pass FileSizeValidator before the upload starts. After the upload, any
     * failure stops the submit and shows the failure dialog, and only a fully successful upload
     * sends the status.
     */
    private fun submitWithSizeCheck() {
        val paths = getLocalPaths()
        if (paths.size > 0) {
            if (areFileSizesValid(paths)) {
                val totalCount = paths.size
                AttachmentUploadTask(this, paths, dataManager, object : AttachmentUploadTask.UploadListener {
                    override fun onUploadCancelled() {
                        showToastRes(R.string.attachment_upload_cancelled)
                    }

                    override fun onUploadComplete(attachmentsArray: ArrayList<Attachment>) {
                        val failedCount = processUploadResults(attachmentsArray)
                        if (failedCount > 0) {
                            // When every file failed, the dialog shows the all-failed message. For
                            // example, 4 failures out of 4 files counts as all failed, while 1 out
                            // of 4 produces the message starting with "1".
                            if (failedCount == totalCount) {
                                showUploadFailed(failedCount, true)
                            } else {
                                showUploadFailed(failedCount, false)
                            }
                        } else {
                            presenter.submitStudentHwStatus(hwId, studentHwId, buildRequestBody())
                        }
                    }
                }).show()
            } else {
                showToastRes(R.string.file_should_be_1kb_40mb)
            }
        } else {
            presenter.submitStudentHwStatus(hwId, studentHwId, buildRequestBody())
        }
    }

    /**
     * Retry path from the failure dialog. It uploads whatever still lacks a url without repeating
     * the size check, and any further failure is reported with the partial-failure message.
     */
    private fun submitWithAttachments() {
        val paths = getLocalPaths()
        if (paths.size > 0) {
            AttachmentUploadTask(this, paths, dataManager, object : AttachmentUploadTask.UploadListener {
                override fun onUploadCancelled() {
                    showToastRes(R.string.attachment_upload_cancelled)
                }

                override fun onUploadComplete(attachmentsArray: ArrayList<Attachment>) {
                    val failedCount = processUploadResults(attachmentsArray)
                    if (failedCount > 0) {
                        showUploadFailed(failedCount, false)
                    } else {
                        presenter.submitStudentHwStatus(hwId, studentHwId, buildRequestBody())
                    }
                }
            }).show()
        } else {
            presenter.submitStudentHwStatus(hwId, studentHwId, buildRequestBody())
        }
    }

    /**
     * The order is images, audio, documents, the same order getLocalPaths uses.
     */
    private fun getAllAttachments(): ArrayList<Attachment> {
        val list = ArrayList<Attachment>()
        list.addAll(imageAttachments)
        list.addAll(audioAttachments)
        list.addAll(documentAttachments)
        return list
    }

    /**
     * Collects local paths in the same category order as getAllAttachments.
     */
    private fun getLocalPaths(): ArrayList<String> {
        val list = ArrayList<String>()
        list.addAll(getLocalPaths(imageAttachments))
        list.addAll(getLocalPaths(audioAttachments))
        list.addAll(getLocalPaths(documentAttachments))
        return list
    }

    // attachments without a remote url still have to be uploaded from their local path
    private fun getLocalPaths(attachments: ArrayList<Attachment>): ArrayList<String> {
        val list = ArrayList<String>()
        for (attachment in attachments) {
            val url = attachment.url
            if (TextUtils.isEmpty(url.trim())) {
                list.add(attachment.localPath)
            }
        }
        return list
    }

    /**
     * Paths whose file no longer exists are skipped rather than rejected; the first existing file
     * that fails the validator rejects the whole batch.
     */
    private fun areFileSizesValid(paths: ArrayList<String>): Boolean {
        for (path in paths) {
            val file = File(path)
            if (file.exists() && !FileSizeValidator.isValidFileSize(file)) {
                return false
            }
        }
        return true
    }

    /**
     * The SMS checkbox, the remarks text and selectedStatus go in as they are. Each attachment
     * sends its url and file name, and its id only when that id is not -1.
     */
    private fun buildRequestBody(): JsonObject {
        val attachments = getAllAttachments()
        val body = JsonObject()
        body.addProperty("sendSMS", binding.cbSendSms.isChecked)
        body.addProperty("remarks", binding.etRemarks.text.toString())
        body.addProperty("status", selectedStatus)
        val attachmentArray = JsonArray()
        for (attachment in attachments) {
            val attachmentJson = JsonObject()
            if (attachment.id != -1) {
                attachmentJson.addProperty("id", attachment.id)
            }
            attachmentJson.addProperty("attachment", attachment.url)
            attachmentJson.addProperty("filename", attachment.fileName)
            attachmentArray.add(attachmentJson)
        }
        body.add("remarkAttachments", attachmentArray)
        return body
    }

    /**
     * If both the status and the remarks match what was loaded, submit is turned off, and SMS is
     * forced on and locked. Any other change turns submit on, unless the selected status is
     * pending, in which case the previous state is kept. For example, loaded "submitted" and
     * picked "approved" allows submit; retyping the same remarks exactly disallows it again.
     */
    private fun updateSubmitState() {
        if (selectedStatus.equals(status, ignoreCase = true) && tutorRemarks.equals(remarksText, false)) {
            binding.btnSubmit.isEnabled = true
            binding.btnSubmit.background = ContextCompat.getDrawable(this, R.drawable.bg_rounded_grey)
            binding.cbSendSms.isChecked = true
            binding.cbSendSms.isEnabled = false
            canSubmit = false
        } else if (!selectedStatus.equals("pending", ignoreCase = true)) {
            binding.btnSubmit.isEnabled = true
            binding.cbSendSms.isEnabled = true
            canSubmit = true
            binding.btnSubmit.background = ContextCompat.getDrawable(this, R.drawable.bg_button_click_color_primary)
        }
    }

    /**
     * Used after attachment changes. It turns submit on whatever the status and remarks are, and
     * does nothing if submit is already on.
     */
    private fun enableSubmit() {
        if (!canSubmit) {
            binding.btnSubmit.isEnabled = true
            binding.cbSendSms.isEnabled = true
            canSubmit = true
            binding.btnSubmit.background = ContextCompat.getDrawable(this, R.drawable.bg_button_click_color_primary)
        }
    }

    /**
     * The picker returns the full current selection, so this merges it with the existing list.
     * Only URIs whose path has a document mime type are kept. Local documents that are still
     * selected stay, local ones no longer selected are dropped, and entries with an empty
     * localPath are never touched. For example, local A and B with picked B and C leaves B,
     * removes A and adds C.
     */
    private fun handleDocumentUris(list: ArrayList<Uri>) {
        val selectedUris = HashSet<Uri>()
        for (uri in list) {
            val docPath = FileUtils.getPath(this, uri.toString())
            if (FileUtils.isDocumentFile(presenter.getMimeType(docPath))) {
                selectedUris.add(uri)
            }
        }
        val removedAttachments = ArrayList<Attachment>()
        for (attachment in documentAttachments) {
            if (!TextUtils.isEmpty(attachment.localPath)) {
                if (selectedUris.contains(attachment.pathUri)) {
                    selectedUris.remove(attachment.pathUri)
                    continue
                }
                removedAttachments.add(attachment)
            }
        }
        documentAttachments.removeAll(removedAttachments)
        for (uri in selectedUris) {
            documentAttachments.add(FileUtils.createAttachment(uri.toString(), this))
            enableSubmit()
        }
        documentAdapter?.notifyDataSetChanged()
    }

    /**
     * Keeps image URIs only and skips any already held by a local image attachment. The rest go to
     * the doodle editor as path and URI pairs, and nothing opens when no new image remains.
     */
    private fun handlePhotoUris(list: ArrayList<Uri>?) {
        val selectedUris = HashSet<Uri>()
        if (list != null) {
            for (uri in list) {
                val photoPath = FileUtils.getPath(this, uri.toString())
                if (FileUtils.isImageFile(presenter.getMimeType(photoPath))) {
                    selectedUris.add(uri)
                }
            }
        }
        for (attachment in imageAttachments) {
            if (StringUtils.isNotEmpty(attachment.localPath) && selectedUris.contains(attachment.pathUri)) {
                selectedUris.remove(attachment.pathUri)
            }
        }
        val selectedFiles = ArrayList<SelectedFile>()
        for (uri in selectedUris) {
            val file = File(FileUtils.getPath(this, uri.toString()))
            selectedFiles.add(SelectedFile(file.absolutePath, uri))
            enableSubmit()
        }
        if (selectedFiles.isNotEmpty()) {
            openDoodle(selectedFiles)
        }
    }


    /**
     * Returns silently when no output file can be created. The setters follow the order
     * MediaRecorder requires: source, then format, output file and encoder, all before prepare.
     */
    private fun startRecording() {
        val outputFile = MediaSaver.createAudioFile(this) ?: return

        mediaRecorder = MediaRecorder()
        mediaRecorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
        mediaRecorder?.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mediaRecorder?.setOutputFile(outputFile.path)
        mediaRecorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mediaRecorder?.setAudioChannels(1)
        // MediaRecorder takes milliseconds, so recording stops on its own after 300 seconds. The
        // encoder runs at a bit rate of 16000 bps and a sample rate of 48000 Hz.
        mediaRecorder?.setMaxDuration(300000)
        mediaRecorder?.setAudioEncodingBitRate(16000)
        mediaRecorder?.setAudioSamplingRate(48000)

        try {
            mediaRecorder?.prepare()
            mediaRecorder?.start()

            recordStartTime = System.currentTimeMillis()
            isRecording = true
            // The memo is created only after start() succeeds, so a failed start leaves no pending
            // attachment.
            pendingVoiceAttachment = Attachment().apply { localPath = outputFile.path.toString() }
            voiceAnimationView?.playAnimation()


            val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
            // VibrationEffect exists only from API 26, so older devices use the deprecated
            // duration overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(
                    VibrationEffect.createOneShot(
                        100,
                        VibrationEffect.DEFAULT_AMPLITUDE
                    )
                )
            } else vibrator.vibrate(100)
            showToastRes(R.string.recording_started)
        } catch (e: Exception) {
            showToastRes(R.string.recording_failed)
            Log.e("AUDIO", "prepare() failed ${e.message}")
        }
    }

    /**
     * Finds the entry to refresh by localPath, in the list picked by the mime type of that path,
     * and passes the returned attachment to that adapter's updateItem. When no entry matches,
     * nothing happens.
     */
    private fun refreshAttachmentItem(attachment: Attachment) {
        val mimeType = presenter.getMimeType(attachment.localPath)
        when {
            FileUtils.isImageFile(mimeType) -> {
                val imagePosition = imageAttachments.indexOfFirst { it.localPath == attachment.localPath }
                if (imagePosition != -1) imageAdapter!!.updateItem(imagePosition, attachment)
            }

            FileUtils.isDocumentFile(mimeType) -> {
                val docPosition = documentAttachments.indexOfFirst { it.localPath == attachment.localPath }
                if (docPosition != -1) documentAdapter!!.updateItem(docPosition, attachment)
            }

            FileUtils.isAudioFile(mimeType) -> {
                val audioPosition = audioAttachments.indexOfFirst { it.localPath == attachment.localPath }
                if (audioPosition != -1) audioAdapter!!.updateItem(audioPosition, attachment)
            }
        }
    }


    /**
     * Every result refreshes its list entry; results whose isUploaded value is 2 are counted, and
     * that count decides the submit outcome.
     */
    private fun processUploadResults(uploadedArray: ArrayList<Attachment>): Int {
        var failedUploadCount = 0
        uploadedArray.forEach {
            if (it.isUploaded == 2) {
                failedUploadCount++
            }
            refreshAttachmentItem(it)
        }
        return failedUploadCount
    }

    /**
     * Confirming the dialog retries through submitWithAttachments; its other button only dismisses
     * it.
     */
    private fun showUploadFailed(failedCount: Int, allFailed: Boolean) {
        val message = if (allFailed) getString(R.string.selected_files_failed_to_upload)
        else "$failedCount ${getString(R.string.x_files_failed_to_upload)}"
        AlertDialog2(
            this, 3, R.drawable.ic_error,
            getString(R.string.failed_to_upload), message,
            getString(R.string.try_again_caps),
            object: AlertDialog2.ConfirmDialogListener {
                override fun onCancel(tag: Int) { }

                override fun onConfirm(tag: Int) {
                    submitWithAttachments() }
            },
            true, getString(R.string.dismiss), true
        ).show()
    }

    /**
     * Confirming the rejection goes through the same size-checked upload and submit as every other
     * status.
     */
    private fun showRejectConfirmation() {
        AlertDialog2(
            this, 1, R.drawable.ic_close_cross_red_circle,
            getString(R.string.reject_submission),
            getString(R.string.rejected_assignment_cant_be_resubmitted),
            getString(R.string.yes_reject),
            object : AlertDialog2.ConfirmDialogListener {
                override fun onCancel(tag: Int) {}
                override fun onConfirm(tag: Int) {
                    submitWithSizeCheck()
                }
            }, true, getString(R.string.cancel_caps)
        ).show()
    }


    /**
     * Permission results for recording and the camera continue the action the user started when
     * granted, and show a toast when denied. Every use case is then passed to the base class as
     * well.
     */
    override fun openAppSettingsIfDenied(permissionUseCase: PermissionUseCase) {

        when {
            permissionUseCase is PermissionUseCase.RecordMic -> {
                if (permissionUseCase.isGranted()) showRecordingDialog() else showToast(
                    getString(R.string.microphone_storage_permission_required)
                )
            }

            permissionUseCase is PermissionUseCase.Camera -> {
                if (permissionUseCase.isGranted()) openCamera() else showToast(
                    getString(R.string.camera_permission_is_required)
                )
            }
        }
        super.openAppSettingsIfDenied(permissionUseCase)
    }


    /**
     * A new dialog is built for each recording; its animation view is stored so startRecording and
     * stopRecording can start and cancel it.
     */
    private fun showRecordingDialog() {
        val dialog = Dialog(this).apply { setContentView(R.layout.layout_dialog_audio_record) }
        voiceAnimationView = dialog.findViewById(R.id.lavVoice)
        dialog.findViewById<Button>(R.id.btnStartStopRecording)
            .setOnTouchListener { view, event -> onRecordTouch(dialog, view, event) }
        dialog.show()
    }

    /**
     * stop() can throw, for example when almost no data was recorded, so release() and clearing
     * the field sit in finally and the recorder never leaks.
     */
    private fun stopRecording() {
        isRecording = false
        voiceAnimationView?.cancelAnimation()
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(100)
        try {
            mediaRecorder?.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            mediaRecorder?.release()
            mediaRecorder = null
        }

        // Clips of 1000 ms or less are discarded. For example, lifting the finger 800 ms after
        // start shows the too-short toast and drops the memo; the file itself is not deleted here.
        if (System.currentTimeMillis() - recordStartTime <= 1000) {
            showToastRes(R.string.recording_too_short)
            pendingVoiceAttachment = null
        }
        pendingVoiceAttachment?.let {
            audioAttachments.add(it)
            enableSubmit()
            attachmentCount++
            audioAdapter?.notifyDataSetChanged()
            Toast.makeText(this, R.string.recording_completed, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Checks the combined limit before permission, so a full list never triggers a permission
     * prompt; permission is requested with code 1019 through the RecordMic use case.
     */
    private fun onRecordClick() {
        if (imageAttachments.size + documentAttachments.size + audioAttachments.size >= maxAttachments) {
            showToastRes(R.string.cant_add_more_than_20_file)
            return
        }
        if (isPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
            showRecordingDialog()
        } else {
            requestPermissions(
                PermissionUseCase.RecordMic(
                    1019,
                    presenter.getPermissionRequest(Manifest.permission.RECORD_AUDIO)
                )
            )
        }
    }

    /**
     * Up to API 29 the document picker needs READ_EXTERNAL_STORAGE, requested here with code 345;
     * newer versions open the picker directly. The photo path below does the same with code 346.
     */
    private fun onDocClick() {
        hideKeyboard()
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if (isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                openDocumentPicker()
            } else {
                val permissions = presenter.getPermissionArray(Manifest.permission.READ_EXTERNAL_STORAGE)
                requestPermissionsWithCode(345, *permissions)
            }
        } else {
            openDocumentPicker()
        }
    }

    private fun onPhotoClick() {
        hideKeyboard()
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if (isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                openPhotoPicker()
            } else {
                val permissions = presenter.getPermissionArray(Manifest.permission.READ_EXTERNAL_STORAGE)
                requestPermissionsWithCode(346, *permissions)
            }
        } else {
            openPhotoPicker()
        }
    }


    private fun onAttachSheetClosed(view: View?) {
        attachSheet?.dismiss()
    }

    private fun onAttachCancelClicked(view: View?) {
        attachSheet?.dismiss()
    }

    private fun onVoiceMemoClicked(view: View?) {
        attachSheet?.dismiss()
        onRecordClick()
    }

    private fun onDocClicked(view: View?) {
        attachSheet?.dismiss()
        onDocClick()
    }

    private fun onImageClicked(view: View?) {
        attachSheet?.dismiss()
        onPhotoClick()
    }

    /**
     * Camera permission is requested through the Camera use case with code 1020; once it is
     * granted, openAppSettingsIfDenied opens the camera.
     */
    private fun onCameraClicked(view: View?) {
        attachSheet?.dismiss()
        if (isPermissionGranted(Manifest.permission.CAMERA))
            openCamera()
        else requestPermissions(PermissionUseCase.Camera(1020, presenter.getPermissionRequest(Manifest.permission.CAMERA)))
    }
}
