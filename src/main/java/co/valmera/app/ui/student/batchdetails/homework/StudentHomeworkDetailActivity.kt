/*
 * Shows one homework assignment to a student or parent and lets the student attach photos,
 * documents and voice memos as answers, then upload them and submit or resubmit. onCreate reads
 * the ids, injects the presenter and builds three attachment adapters, then asks the presenter for
 * the detail, which comes back through showHomeworkDetail and sets the screen's mode from the
 * status. Answers already on the server live in answerAttachments, while newly picked files sit in
 * separate photo, document and audio lists, and refreshAnswersAdapter merges all four into one
 * list. Submitting goes through an isSubmitting guard, uploads every file without a url, writes
 * each returned attachment back by localPath, and only then calls the presenter's submit or
 * resubmit.
 */
package co.valmera.app.ui.student.batchdetails.homework

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.data.model.homework.AssignmentStudentDetail
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import co.valmera.app.ui.tutor.batchdetails.homework.detail.HomeworkAttachmentAdapter
import co.valmera.app.utils.picker.PickerUtil
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.xprep.library.doodling.DoodleActivity
import com.xprep.library.doodling.models.SelectedFile
import co.valmera.app.databinding.ActivityHomeworkDetailStudentBinding
import dialogs.AlertDialog2
import jc.ViewUtils
import homework.HomeworkDetailPresenter
import homework.HomeworkDetailView
import j9.AttachmentUploadTask
import utils.AppConstants
import utils.DateUtils2
import mj.MediaSaver
import mj.FileSizeValidator
import utils.ImageLoader
import mj.FileUtils
import utils.PermissionUseCase
import java.io.File
import java.util.ArrayList
import java.util.HashSet
import java.util.Locale
import javax.inject.Inject

/**
 * This activity is handed to every adapter it builds, so a removal from any list reaches
 * onAttachmentRemoved, and the presenter calls back into it through the view methods marked
 * override.
 */
class StudentHomeworkDetailActivity : BaseActivity(), HomeworkDetailView,
    HomeworkAttachmentAdapter.AttachmentClickListener {

    /**
     * Set from the status in showHomeworkDetail ("submitted" sets it true, "pending" false), and
     * chooses whether submitHomework also sends deletedAnswers.
     */
    private var isResubmission = false
    /**
     * Guards against a second submit while one is running; disableSubmitButton sets it and
     * enableSubmitButton clears it, on failure, on cancel, or once the result dialog is dismissed.
     */
    private var isSubmitting = false


    /**
     * Wall-clock milliseconds taken right after the recorder starts; stopRecording subtracts it
     * from the current time to reject recordings that are too short.
     */
    private var recordingStartTime: Long = 0
    /**
     * Non-null from startRecording until stopRecording has stopped and released it.
     */
    private var mediaRecorder: MediaRecorder? = null
    /**
     * Becomes true only after prepare() and start() succeed, so releasing the record button after
     * a failed start neither dismisses the dialog nor calls stopRecording.
     */
    private var isRecording = false
    /**
     * Taken from the most recently shown recording dialog; each new dialog replaces it.
     */
    private var recordingAnimation: LottieAnimationView? = null
    /**
     * Pending attachment for the file being recorded; stopRecording moves it into audioAttachments
     * unless the take was too short.
     */
    private var recordedAttachment: Attachment? = null


    private lateinit var binding: ActivityHomeworkDetailStudentBinding

    /**
     * Lateinit and injected only in setupPresenter, so onDestroy must check isInitialized when
     * onCreate finished early without injecting.
     */
    @Inject
    lateinit var presenter: HomeworkDetailPresenter<HomeworkDetailView>

    /**
     * Shows the merged answer list; its items are what replaceAnswerAttachment searches when
     * upload results come back.
     */
    private lateinit var answersAdapter: HomeworkAttachmentAdapter
    private var homeworkId: Int = 0
    private var batchId: Int = 0
    /**
     * Latest detail received from the presenter.
     */
    private var homeworkDetail: AssignmentStudentDetail? = null
    private var attachmentsAdapter: HomeworkAttachmentAdapter? = null
    private var remarksAdapter: HomeworkAttachmentAdapter? = null


    /**
     * Built once in setupAttachSheet and reopened by onAddAttachmentAction, so its click wiring is
     * done only once.
     */
    private var attachBottomSheet: BottomSheetDialog? = null
    /**
     * Photos, documents and audio picked on this screen and not yet submitted. getAllAttachments
     * sends all three, getAllLocalPaths uploads the ones without a url, and their combined size is
     * capped at 20.
     */
    private var photoAttachments = ArrayList<Attachment>()
    private var documentAttachments = ArrayList<Attachment>()
    private var audioAttachments = ArrayList<Attachment>()

    /**
     * Server answers copied from the detail, minus any the user removes while editing.
     */
    private var answerAttachments = ArrayList<Attachment>()
    /**
     * Snapshot of answerAttachments taken by startAnswerEdit, which cancelAnswerEdit restores.
     */
    private var savedAnswers = ArrayList<Attachment>()
    /**
     * Server answers (id other than -1) the user removed; they are sent only with a resubmission.
     */
    private var deletedAnswers = ArrayList<Attachment>()

    /**
     * Both extras must be present, so the 0 defaults are never used. Without them the activity
     * finishes and shows a toast without injecting, which leaves presenter uninitialized.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomeworkDetailStudentBinding.inflate(layoutInflater)
        setContentView(binding.root)

        if (intent.hasExtra("PARAM_HOMEWORK_ID") && intent.hasExtra("PARAM_BATCH_ID")) {
            homeworkId = intent.getIntExtra("PARAM_HOMEWORK_ID", 0)
            batchId = intent.getIntExtra("PARAM_BATCH_ID", 0)

            // Injection has to come before initViews, because updateStatusUi and setupAttachSheet
            // already read presenter settings.
            setupPresenter()
            initViews()
        } else {
            finish()
            showToastRes(R.string.error_loading_homework_try_again)
        }
    }

    /**
     * The component injects the presenter, and onAttach then binds this view to it; every
     * presenter call on this screen depends on both steps having run.
     */
    fun setupPresenter() {
        appComponent.inject(this)
        presenter.onAttach(this)

    }


    /**
     * Adapters are built before the fetch because showHomeworkDetail fills them. The empty-status
     * updateStatusUi call hides the editing and chat controls for a parent before any data
     * arrives.
     */
    fun initViews() {
        setupToolbar()

        binding.layoutHeader.layoutOptions.visibility = View.GONE

        // Nested scrolling is turned off on the three lists, so they move with the outer scrolling
        // layout instead of scrolling on their own.
        ViewCompat.setNestedScrollingEnabled(binding.rvAttachments, false)
        ViewCompat.setNestedScrollingEnabled(binding.rvAnswers, false)
        ViewCompat.setNestedScrollingEnabled(binding.rvRemarksAttachments, false)
        // Each adapter starts empty and is filled later by showHomeworkDetail or
        // refreshAnswersAdapter.
        attachmentsAdapter = HomeworkAttachmentAdapter(this, arrayListOf(), batchId.toString(),this)
        attachmentsAdapter?.setHomeworkId(homeworkId.toString(), null)
        binding.rvAttachments.layoutManager = LinearLayoutManager(this)
        binding.rvAttachments.adapter = attachmentsAdapter

        remarksAdapter = HomeworkAttachmentAdapter(this, arrayListOf(), batchId.toString(),this)
        remarksAdapter?.setHomeworkId(homeworkId.toString(), null)
        binding.rvRemarksAttachments.layoutManager = LinearLayoutManager(this)
        binding.rvRemarksAttachments.adapter = remarksAdapter

        answersAdapter = HomeworkAttachmentAdapter(this, arrayListOf(), batchId.toString(), this)
        answersAdapter.setHomeworkId(homeworkId.toString(), null)
        // Only the answers adapter also gets setListener.
        answersAdapter.setListener(this)
        binding.rvAnswers.layoutManager = LinearLayoutManager(this)
        binding.rvAnswers.adapter = answersAdapter

        // The sheet reads the voice memo setting from the presenter, so it must be built after
        // injection.
        setupAttachSheet()
        updateStatusUi("")

        presenter.fetchHomeworkDetail(homeworkId)

        setupClickListeners()

    }

    /**
     * Wires the toggles. "Read more" runs collapseNotes, which lifts the line limit, and "read
     * less" runs expandNotes, which restores the two-line cut; the remarks pair works the same
     * way.
     */
    fun setupClickListeners() {


        binding.tvNotesReadMore.setOnClickListener {
            collapseNotes()
        }

        binding.tvNotesReadLess.setOnClickListener {
            expandNotes()
        }


        binding.tvRemarksReadMore.setOnClickListener {
            collapseRemarks()
        }

        binding.tvRemarksReadLess.setOnClickListener {
            expandRemarks()
        }


        binding.tvCancelEdit.setOnClickListener {
            cancelAnswerEdit()
        }

        binding.tvEdit.setOnClickListener {
            startAnswerEdit()
        }

        binding.llAddAttachment.setOnClickListener {
            onAddAttachmentAction()
        }

        binding.tvRemarksAttachmentsViewAll.setOnClickListener {
            showRemarkAttachments()
        }

        binding.tvRemarksAttachmentsViewLess.setOnClickListener {
            hideRemarkAttachments()
        }


        binding.tvAnswersViewAll.setOnClickListener {
            showAnswersList()
        }

        binding.tvAnswersViewLess.setOnClickListener {
            hideAnswersList()
        }


        binding.tvAttachmentsViewAll.setOnClickListener {
            showAttachmentsList()
        }

        binding.tvAttachmentsViewLess.setOnClickListener {
            hideAttachmentsList()
        }


        // Submit taps always go through trySubmit's guard rather than straight to
        // validateAndSubmit.
        binding.bSubmit.setOnClickListener { trySubmit() }
    }

    /**
     * Handles only request code 12345, which openDoodle uses to start DoodleActivity; other
     * results just reach the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 12345) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val doodledImages: ArrayList<SelectedFile>? =
                    data.getParcelableArrayListExtra("EDITED_IMAGE_PATHS")

                // When the editor asks for more images, its edited files are not added here and
                // the photo picker opens again; otherwise each edited file path becomes a photo
                // attachment.
                val checkForCamera: Boolean =
                    data.getBooleanExtra("IS_MORE_IMAGES_REQUEST", false)

                if (checkForCamera) {

                    // Without camera permission it asks under the Photo use case with code 1014,
                    // the same one pickPhotosWithPermission uses, so a grant later runs
                    // pickPhotos.
                    if (isPermissionGranted(Manifest.permission.CAMERA)) {
                        val docFilePaths: ArrayList<Uri> = arrayListOf()
                        doodledImages?.let {
                            for (file: SelectedFile in it) {
                                val uri: Uri? = file.getUri()
                                if (uri != null) {
                                    docFilePaths.add(uri)
                                }
                            }
                        }

                        answersAdapter.itemCount
                        pickerUtil.launchPicker("photo", true)
                    } else {
                        requestPermissions(
                            PermissionUseCase.Photo(
                                1014,
                                presenter.getPermissions(Manifest.permission.CAMERA)
                            )
                        )
                    }
                } else {
                    // A null list adds nothing, but the refresh below still runs for any OK result
                    // that has data.
                    if (doodledImages != null) {
                        for (image in doodledImages) {
                            val filePath = image.getFilePath().toString()
                            photoAttachments.add(
                                FileUtils.createAttachment(
                                    filePath,
                                    this
                                )
                            )
                        }
                    }
                }
                refreshAnswersAdapter()
            }
        }
    }


    fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = getString(R.string.assignment)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * The toolbar's up arrow behaves like the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    /**
     * Called by the presenter with the fetched detail; it can run again and rebuilds every section
     * from the new object.
     */
    override fun showHomeworkDetail(homeworkDetail: AssignmentStudentDetail) {
        this.homeworkDetail = homeworkDetail

        binding.layoutHeader.tvTopic.maxLines = 5
        binding.layoutHeader.tvTopic.text = homeworkDetail.topic
            binding.layoutHeader.tvTutorName.text = getString(R.string.by_person,homeworkDetail.tutorName)
        // A null submissionDate leaves the label empty; otherwise the value is read as a Long and
        // formatted by DateUtils2.
        binding.layoutHeader.tvSubmissionDate.text = homeworkDetail.submissionDate?.let {
                        DateUtils2.formatDate(it.toLong())
                    }

        binding.layoutHeader.tvStatus.visibility = View.VISIBLE
        binding.layoutHeader.tvStatus.text = homeworkDetail.statusValueToShow

        // statusColor must be a color string that Color.parseColor accepts, otherwise parseColor
        // throws.
        ImageLoader.setDrawableTint(
                    binding.layoutHeader.tvStatus.background,
                    (Color.parseColor(homeworkDetail.statusColor))
                )
        // The submitted-on row appears only when both dates exist. A submit time strictly greater
        // than the due time is shown as late in red; for example submitted 1500 against due 1000
        // is late, while equal values count as on time.
        val submittedOn = homeworkDetail.submittedOn
        if (submittedOn != null) {
            val submitTime = submittedOn.toLong()
            val dueTime = homeworkDetail.submissionDate?.toLong()

            if (dueTime != null) {
                binding.llSubmittedOn.visibility = View.VISIBLE
                if (submitTime > dueTime) {

                    binding.tvSubmittedOn.text = getString(
                        R.string.date_late_submission,
                        DateUtils2.formatDate(submitTime)
                    )
                    ImageLoader.setTextColors(binding.tvSubmittedOn, "#FF4058", "#FF4058")
                } else {
                    binding.tvSubmittedOn.text = DateUtils2.formatDate(submitTime)
                    ImageLoader.setTextColors(binding.tvSubmittedOn, "#DE000000", "#DE000000")
                }
            } else {
                binding.llSubmittedOn.visibility = View.GONE
            }
        } else {
            binding.llSubmittedOn.visibility = View.GONE
        }

        // Null or empty notes hide the whole section.
        if (TextUtils.isEmpty(homeworkDetail.notes)) {
            binding.llNotes.visibility = View.GONE
        } else {
            binding.llNotes.visibility = View.VISIBLE

            binding.tvNotesReadLess.visibility = View.GONE
            // Strips leading and trailing control characters and spaces
            binding.tvNotes.text = homeworkDetail.notes?.trim { it <= ' ' }

            // "Read more" appears only when ImageLoader reports the freshly set text as
            // ellipsized.
            if (ImageLoader.isEllipsized(binding.tvNotes))  {
                 binding.tvNotesReadMore.visibility = View.VISIBLE
             } else {
                 binding.tvNotesReadMore.visibility = View.GONE
             }


        }


        // Remarks follow the same rules as notes: hidden when empty, trimmed, and given "read
        // more" only when ellipsized.
        if (TextUtils.isEmpty(homeworkDetail.tutorRemarks)) {
            binding.llRemarks.visibility = View.GONE
        } else {
            binding.llRemarks.visibility = View.VISIBLE

            binding.tvRemarksReadLess.visibility = View.GONE
            binding.tvRemarks.text = homeworkDetail.tutorRemarks?.trim { it <= ' ' }

            if (ImageLoader.isEllipsized(binding.tvRemarks))  {
                binding.tvRemarksReadMore.visibility = View.VISIBLE
            } else {
                binding.tvRemarksReadMore.visibility = View.GONE
            }
        }

        // The section is hidden when the list or its adapter is missing
        homeworkDetail.attachments?.let { attachments ->
            if (attachments.size < 1) {
                binding.llAttachments.visibility = View.GONE
            } else {
                // The list starts expanded, so "view less" shows and "view all" hides; fewer than
                // 3 items shows neither toggle. For example 2 attachments show no toggle and 5
                // show "view less".
                binding.llAttachments.visibility = View.VISIBLE
                binding.tvAttachmentsCount?.text = getString(R.string.attachments_counts, homeworkDetail.attachments?.size)
                binding.tvAttachmentsViewLess.visibility = View.VISIBLE
                binding.tvAttachmentsViewAll.visibility = View.GONE

                if (attachments.size < 3) {
                    binding.tvAttachmentsViewLess.visibility = View.GONE
                    binding.tvAttachmentsViewAll.visibility = View.GONE
                }

                // Clearing first stops repeated calls from stacking duplicate items.
                attachmentsAdapter?.clearItems()
                attachmentsAdapter?.setCollapsed(false)
                attachmentsAdapter?.addItems(homeworkDetail.attachments)
            }
        } ?: run {
            binding.llAttachments.visibility = View.GONE
        }

        homeworkDetail.remarksAttachments?.let { remarksAttachments ->
            if (remarksAttachments.size < 1) {
                binding.llRemarksAttachments.visibility = View.GONE
            } else {
                binding.llRemarksAttachments.visibility = View.VISIBLE
                // Same count and toggle rules as the assignment attachments above.
                binding.tvRemarksAttachmentsCount.text = getString(R.string.remarks_attachments_counts, homeworkDetail.remarksAttachments?.size)
                binding.tvRemarksAttachmentsViewLess.visibility = View.VISIBLE
                binding.tvRemarksAttachmentsViewAll.visibility = View.GONE

                if (remarksAttachments.size < 3) {
                    binding.tvRemarksAttachmentsViewLess.visibility = View.GONE
                    binding.tvRemarksAttachmentsViewAll.visibility = View.GONE
                }


                remarksAdapter?.clearItems()
                remarksAdapter?.setCollapsed(false)
                remarksAdapter?.addItems(homeworkDetail.remarksAttachments)
            }
        } ?: run {
            binding.llRemarksAttachments.visibility = View.GONE
        }

        // Null or empty answers only hide the toggles; the count label is left for the status
        // branch or a later refresh to set.
        val answers = homeworkDetail.answers
               if (answers != null) {
                   if (answers.size < 1) {
                       binding.tvAnswersViewLess.visibility = View.GONE
                       binding.tvAnswersViewAll.visibility = View.GONE
                   } else {
                       binding.tvAnswersCount.text = getString(R.string.label_Your_Answer, answers.size)
                       binding.tvAnswersViewLess.visibility = View.VISIBLE
                       binding.tvAnswersViewAll.visibility = View.GONE

                       if (answers.size < 3) {
                           binding.tvAnswersViewLess.visibility = View.GONE
                           binding.tvAnswersViewAll.visibility = View.GONE

                       }
                       answersAdapter.clearItems()
                       answersAdapter.setCollapsed(false)
                       answersAdapter.addItems(homeworkDetail.answers)
                       // Server answers are copied into answerAttachments so refreshAnswersAdapter
                       // can rebuild the list with them first.
                       answerAttachments.addAll(answers)
                   }
               } else {
                   binding.tvAnswersViewLess.visibility = View.GONE
                   binding.tvAnswersViewAll.visibility = View.GONE
               }


        // The chat participant is the batch owner; openChat passes it along with the batch id, and
        // the conversation id travels only on the participant.
        binding.llChat.setOnClickListener {
            val participant = DbParticipant()
            participant.userId = homeworkDetail.batchOwnerUserId
            participant.conversationId = homeworkDetail.conversationId.toString()
            openChat(homeworkDetail.conversationId, participant)
        }

        // Matching ignores case, and a status matching none of the branches leaves the views as
        // they are.
        if (homeworkDetail.status != null) {
            when {
                // Pending: editing is open from the start, with edit mode on, the add-attachment
                // row shown and the plain submit label.
                homeworkDetail.status.equals("pending", ignoreCase = true) -> {
                    binding.llSubmittedOn.visibility = View.GONE
                    binding.tvAnswersCount.text = getString(R.string.label_your_answer,0)
                    binding.tvEdit.visibility = View.GONE
                    binding.llAddAttachment.visibility= View.VISIBLE
                    binding.bSubmit.setText(R.string.activity_homework_detail_student_b_submit_text)
                    isResubmission = false
                    answersAdapter.setEditMode(true)
                    binding.tvNotSubmitted.visibility = View.GONE
                }

                // Not submitted: every answering control and the chat row are hidden, leaving a
                // zero answer count and the not-submitted notice.
                homeworkDetail.status.equals("not submitted", ignoreCase = true) -> {
                    binding.llSubmittedOn.visibility = View.GONE
                    binding.tvNotSubmitted.visibility = View.VISIBLE
                    binding.tvEdit.visibility = View.GONE
                    binding.llAddAttachment.visibility = View.GONE
                    binding.llAnswerOptions.visibility = View.GONE
                    binding.tvAnswersCount.text = getString(R.string.label_your_answer, 0)

                    binding.tvAnswersCount.visibility = View.VISIBLE
                    binding.tvNotSubmitted.visibility = View.VISIBLE
                    binding.llChat.visibility = View.GONE
                }

                // Approved or rejected: read-only, with the submission date shown and no editing
                // controls.
                homeworkDetail.status.equals("approved", ignoreCase = true) || homeworkDetail.status.equals("rejected", ignoreCase = true) -> {
                    binding.llSubmittedOn.visibility = View.VISIBLE
                    binding.tvEdit.visibility = View.GONE
                    binding.llAddAttachment.visibility = View.GONE
                    binding.llAnswerOptions.visibility = View.GONE
                    binding.tvNotSubmitted.visibility = View.GONE
                }

                // Submitted: the edit button appears and submit becomes resubmit; edit mode turns
                // on only after startAnswerEdit.
                homeworkDetail.status.equals("submitted", ignoreCase = true) -> {
                    binding.llSubmittedOn.visibility = View.VISIBLE
                    binding.tvEdit.visibility = View.VISIBLE
                    binding.llAddAttachment.visibility = View.GONE
                    binding.bSubmit.setText(R.string.label_resubmit_assignment)
                    isResubmission = true
                    binding.tvNotSubmitted.visibility = View.GONE
                }
            }
        }

        // canSubmit alone decides whether the submit button shows, whatever the status.
        if (homeworkDetail.canSubmit)
            binding.bSubmit.visibility = View.VISIBLE
        else
            binding.bSubmit.visibility = View.GONE


        // The status is lower-cased with the default locale and then compared exactly with the
        // label_pending string inside updateStatusUi.
        homeworkDetail.status?.let {
            val s = it.lowercase(Locale.getDefault())
            updateStatusUi(s)
        }

    }


    /**
     * Shows the full notes by dropping the ellipsis and the line cap, then swaps which toggle is
     * visible.
     */
    fun collapseNotes(){
            binding.tvNotes.ellipsize = null
            binding.tvNotes.maxLines = Int.MAX_VALUE
            binding.tvNotesReadLess.visibility = View.VISIBLE
            binding.tvNotesReadMore.visibility = View.GONE
    }

    /**
     * Cuts the notes back to two lines with a trailing ellipsis.
     */
    fun expandNotes(){
            binding.tvNotes.ellipsize = TextUtils.TruncateAt.END
            binding.tvNotes.maxLines = 2
            binding.tvNotesReadLess.visibility = View.GONE
            binding.tvNotesReadMore.visibility = View.VISIBLE
    }


    /**
     * Remarks counterpart of collapseNotes.
     */
    fun collapseRemarks() {
            binding.tvRemarks.ellipsize = null
            binding.tvRemarks.maxLines = Int.MAX_VALUE
            binding.tvRemarksReadLess.visibility = View.VISIBLE
            binding.tvRemarksReadMore.visibility = View.GONE
    }


    /**
     * Remarks counterpart of expandNotes.
     */
    fun expandRemarks() {
            binding.tvRemarks.ellipsize = TextUtils.TruncateAt.END
            binding.tvRemarks.maxLines = 2
            binding.tvRemarksReadLess.visibility = View.GONE
            binding.tvRemarksReadMore.visibility = View.VISIBLE
    }

    /**
     * The show methods turn on "view less" and tell the adapter it is not collapsed; how many rows
     * a collapsed adapter shows is up to the adapter.
     */
    fun showAttachmentsList(){
        binding.tvAttachmentsViewLess.visibility = View.VISIBLE
        binding.tvAttachmentsViewAll.visibility = View.GONE
        attachmentsAdapter?.setCollapsed(false)
    }

    fun showRemarkAttachments(){
        binding.tvRemarksAttachmentsViewLess.visibility = View.VISIBLE
        binding.tvRemarksAttachmentsViewAll.visibility = View.GONE
        remarksAdapter?.setCollapsed(false)
    }

    fun showAnswersList(){
        binding.tvAnswersViewLess.visibility = View.VISIBLE
        binding.tvAnswersViewAll.visibility = View.GONE
        answersAdapter.setCollapsed(false)
    }

    /**
     * The hide methods are the reverse: "view all" shows and the adapter is collapsed.
     */
    fun hideAttachmentsList(){
        binding.tvAttachmentsViewLess.visibility = View.GONE
        binding.tvAttachmentsViewAll.visibility = View.VISIBLE
        attachmentsAdapter?.setCollapsed(true)
    }

    fun hideRemarkAttachments(){
        binding.tvRemarksAttachmentsViewLess.visibility = View.GONE
        binding.tvRemarksAttachmentsViewAll.visibility = View.VISIBLE
        remarksAdapter?.setCollapsed(true)
    }

    fun hideAnswersList(){
        binding.tvAnswersViewLess.visibility = View.GONE
        binding.tvAnswersViewAll.visibility = View.VISIBLE
        answersAdapter.setCollapsed(true)
    }

    /**
     * Puts back the answers saved when editing began and forgets pending deletions. Newly picked
     * photo, document and audio files are kept and stay in the rebuilt list.
     */
    fun cancelAnswerEdit(){
        answersAdapter.setEditMode(false)

        binding.tvCancelEdit.visibility = View.GONE
        binding.tvEdit.visibility = View.VISIBLE
        binding.llAddAttachment.visibility= View.GONE

        answerAttachments.clear()
        deletedAnswers.clear()
        answerAttachments.addAll(savedAnswers)

        refreshAnswersAdapter()
        val currentSize = answersAdapter.itemCount
        // Uses the same threshold as showHomeworkDetail: 3 or more items show "view all", fewer
        // show no toggle.
        if (currentSize > 2){
            binding.tvAnswersViewLess.visibility = View.GONE
            binding.tvAnswersViewAll.visibility = View.VISIBLE
        } else {
            binding.tvAnswersViewLess.visibility = View.GONE
            binding.tvAnswersViewAll.visibility = View.GONE
        }


    }

    /**
     * The snapshot must be taken before any removal so cancelAnswerEdit can restore it; both view
     * toggles stay hidden while editing.
     */
    fun startAnswerEdit(){
        answersAdapter.setEditMode(true)

        savedAnswers.clear()
        savedAnswers.addAll(answerAttachments)

        binding.tvCancelEdit.visibility = View.VISIBLE
        binding.tvEdit.visibility= View.GONE
        binding.tvAnswersViewLess.visibility = View.GONE
        binding.tvAnswersViewAll.visibility = View.GONE
        binding.llAddAttachment.visibility= View.VISIBLE
    }


    /**
     * Acts only for a parent: it hides editing, adding and chat, shows the not-submitted notice on
     * a pending match, and counts only the server answers.
     */
    fun updateStatusUi(homeworkStatus: String) {

        if(presenter.isParent()) {
            binding.llAnswerOptions.visibility = View.GONE
            binding.tvEdit.visibility= View.GONE
            binding.llAddAttachment.visibility= View.GONE
            binding.llChat.visibility = View.GONE
            if (homeworkStatus == getString(R.string.label_pending)) {
                binding.tvNotSubmitted.setText(R.string.not_submitted)
                binding.tvNotSubmitted.visibility = View.VISIBLE
            }
            binding.tvAnswersCount.text = getString(R.string.label_your_child_answer,answerAttachments.size)
        }
    }

    /**
     * Order is photos, audio, then documents. Files already uploaded are included, server answers
     * in answerAttachments are not.
     */
    fun getAllAttachments(): ArrayList<Attachment> {
        val allAttachments = ArrayList<Attachment>()
        allAttachments.addAll(photoAttachments)
        allAttachments.addAll(audioAttachments)
        allAttachments.addAll(documentAttachments)
        return allAttachments
    }

    /**
     * Collects the local paths of attachments whose url is still blank, in the same kind order as
     * getAllAttachments.
     */
    fun getAllLocalPaths(): ArrayList<String> {
        val allLocalPaths = ArrayList<String>()
        allLocalPaths.addAll(getUnuploadedPaths(photoAttachments))
        allLocalPaths.addAll(getUnuploadedPaths(audioAttachments))
        allLocalPaths.addAll(getUnuploadedPaths(documentAttachments))

        return allLocalPaths
    }

    /**
     * Only files that exist are size-checked, so a missing path passes; the first file that exists
     * and fails the check returns false.
     */
    fun allFilesValid(allLocalPaths: ArrayList<String>): Boolean {
        for (filePath: String in allLocalPaths) {
            val file = File(filePath)
            if (file.exists() && !FileSizeValidator.isValidFileSize(file)) {
                return false
            }
        }
        return true
    }

    /**
     * Counts returned attachments whose isUploaded is 2 and writes every returned attachment back,
     * failed or not. For example 3 results with one marked 2 return 1.
     */
    fun countUploadedAndRemove(attachmentsArray: ArrayList<Attachment>): Int {
        var failureIndex = 0
        attachmentsArray.let { attachmentList ->
            for (attachment in attachmentList) {
                // Upload status 2 marks a failed upload
                if (attachment.isUploaded == 2) {
                    failureIndex++
                }
                replaceAnswerAttachment(attachment)
            }
        }
        return failureIndex
    }


    /**
     * Matches by localPath: the first adapter row with the same path is replaced, then the
     * matching kind list is updated, so later getAllLocalPaths and getAllAttachments see the
     * returned objects.
     */
    fun replaceAnswerAttachment(attachment: Attachment) {
        val allAttachments: ArrayList<Attachment> = answersAdapter.getItems()
        for (i in allAttachments.indices) {
            if (allAttachments[i].localPath == attachment.localPath) {
                answersAdapter.updateItem(i,attachment)
                break
            }
        }
        updateAttachmentInList(attachment)
    }

    /**
     * A tap while a submit is running is only logged.
     */
    fun trySubmit() {
        if (!isSubmitting) {
            disableSubmitButton()
            validateAndSubmit()
        } else {
            Log.d(StudentHomeworkDetailActivity::class.java.simpleName, "Blocked Click")
        }
    }

    /**
     * Sets the flag and disables the button together, so the guard and the visible state stay in
     * step.
     */
    fun disableSubmitButton() {
        isSubmitting = true
        findViewById<View>(R.id.b_submit).isEnabled = false
    }

    /**
     * Also reachable from outside as an override, and clears the guard set by disableSubmitButton.
     */
    override fun enableSubmitButton() {
        isSubmitting = false
        findViewById<View>(R.id.b_submit).isEnabled = true
    }

    /**
     * Locks on the activity, shared with onUploadFailureRetry. With nothing left to upload it
     * submits at once; otherwise sizes are checked before any upload starts.
     */
    @Synchronized
    fun validateAndSubmit() {
        val allLocalPaths: ArrayList<String> = getAllLocalPaths()

        if (allLocalPaths.size > 0) {

            if (allFilesValid(allLocalPaths)) {
                // Captured so the listener can tell whether every file failed; for example 4 paths
                // with 4 failures give the all-failed message, while 1 failure gives the partial
                // one.
                val totalFiles: Int = allLocalPaths.size

                val task = AttachmentUploadTask(
                    this,
                    allLocalPaths,
                    presenter.getUploadConfig(),
                    object : AttachmentUploadTask.UploadListener {
                        override fun onUploadComplete(attachmentsArray: ArrayList<Attachment>) {
                            val failureIndex: Int = countUploadedAndRemove(attachmentsArray)

                            if (failureIndex > 0) {
                                val isAllUploadsFailure = failureIndex == totalFiles
                                showUploadFailedDialog(failureIndex, isAllUploadsFailure)
                                enableSubmitButton()
                            } else {
                                submitHomework()
                            }
                        }

                        override fun onCancelled() {
                            enableSubmitButton()
                            showToastRes(R.string.attachment_upload_cancelled)
                        }
                    },
                    false
                )
                // The upload task is shown on screen, and one of its two listener methods runs
                // when it finishes or is cancelled.
                task.show()
            } else {
                showToastRes(R.string.file_should_be_1kb_40mb)
                enableSubmitButton()
            }
        } else {
            submitHomework()
        }
    }

    /**
     * The partial message puts the failure count in front of the string resource; choosing retry
     * disables the button again before retrying, and dismissing changes nothing because the caller
     * has already re-enabled it.
     */
    fun showUploadFailedDialog(failureIndex: Int, allUploadsFailed: Boolean) {
        val uploadFailureMsg = if (allUploadsFailed)
            getString(R.string.selected_files_failed_to_upload)
        else
            failureIndex.toString() + getString(R.string.x_files_failed_to_upload)

        AlertDialog2(this,
            3,
            R.drawable.ic_error,
            getString(R.string.failed_to_upload),
            uploadFailureMsg,
            getString(R.string.try_again_caps),
            object : AlertDialog2.ConfirmDialogListener {
                override fun onCancel(id: Int) {}

                override fun onConfirm(id: Int) {
                    disableSubmitButton()
                    onUploadFailureRetry()
                }
            },
            true,
            getString(R.string.dismiss),
            true
        ).show()

    }

    // Retries the upload of pending files without validating their sizes again
    @Synchronized
    fun onUploadFailureRetry() {
        // Paths are gathered again, so only attachments still lacking a url are re-sent.
        val allLocalPaths: ArrayList<String> = getAllLocalPaths()

        if (allLocalPaths.size > 0) {
            AttachmentUploadTask(
                this,
                allLocalPaths,
                presenter.getUploadConfig(),
                object : AttachmentUploadTask.UploadListener {
                    override fun onUploadComplete(attachmentsArray: ArrayList<Attachment>) {
                        val failureIndex: Int = countUploadedAndRemove(attachmentsArray)

                        if (failureIndex > 0) {
                            // After a retry, failures are always reported as partial, even when
                            // every file failed again.
                            showUploadFailedDialog(failureIndex, false)
                            enableSubmitButton()
                        } else {
                            submitHomework()
                        }
                    }

                    override fun onCancelled() {
                        showToastRes(R.string.attachment_upload_cancelled)
                        enableSubmitButton()
                    }
                },
                false
            ).show()
        } else {
            submitHomework()
        }
    }

    /**
     * The pending deletions go only with a resubmission.
     */
    fun submitHomework() {
        if (isResubmission) {
            presenter.resubmitHomework(homeworkId, getAllAttachments(), deletedAnswers)
        } else {
            presenter.submitHomework(homeworkId, getAllAttachments())
        }
    }

    /**
     * Confirming finishes with RESULT_OK. The dismiss listener is what re-enables submit, so the
     * button stays off while the dialog is open.
     */
    override fun showSubmitResult(isResubmission: Boolean) {
        val title = if (isResubmission) getString(R.string.label_assignment_resubmitted) else getString(R.string.label_assignment_submitted)
        val message = if (isResubmission) getString(R.string.label_msg_assignment_resubmitted) else getString(R.string.label_msg_assignment_submitted)
        val actionText = getString(R.string.dismiss)
        AlertDialog2(this, 3, R.drawable.ic_blue_circle_tick,
            title,
            message,
            actionText,
            object : AlertDialog2.ConfirmDialogListener {
                override fun onCancel(id: Int) {
                }

                override fun onConfirm(id: Int) {
                    finishWithResult()

                }
            },
            false,
            "",
            false
        ).apply {
            show()
        }.also {
            it.setOnDismissListener {
                enableSubmitButton()
            }
        }
    }

    /**
     * Treats the picker result as the whole document selection. Invalid types are dropped, kept
     * documents whose URI is missing from the new result are removed, and only new URIs are added.
     * For example, existing A and B with a pick of B and C leaves B and C.
     */
    fun onDocumentsPicked(uris: ArrayList<Uri>) {
        val selectedDocumentsPaths = HashSet<Uri>()

        if (uris.isNotEmpty()) {
            for (uri in uris) {
                val path = FileUtils.getPath(this, uri.toString())
                val isDocumentValid =
                    FileUtils.isDocumentFile(
                        presenter.getFileType(path)
                    )
                if (isDocumentValid) {
                    selectedDocumentsPaths.add(uri)
                }
            }
        }

        val attachmentsToRemove = ArrayList<Attachment>()

        for (toDisplay in documentAttachments) {
            val localPath = toDisplay.localPath

            // Documents with an empty localPath are neither matched nor removed.
            if (!TextUtils.isEmpty(localPath)) {
                if (selectedDocumentsPaths.contains(toDisplay.pathUri)) {
                    selectedDocumentsPaths.remove(toDisplay.pathUri)
                } else {
                    attachmentsToRemove.add(toDisplay)
                }
            }
        }

        documentAttachments.removeAll(attachmentsToRemove.toSet())

        for (uri in selectedDocumentsPaths) {
            documentAttachments.add(FileUtils.createAttachment(uri.toString(), this))
        }

        refreshAnswersAdapter()

    }

    /**
     * Unlike documents, existing photos are never removed here; URIs already held are skipped and
     * the rest go to the doodle editor. Photos are added only when the editor returns in
     * onActivityResult.
     */
    fun onImagesPicked(uris: ArrayList<Uri>) {
        val selectedImagePaths = HashSet<Uri>()

        if (uris.isNotEmpty()) {
            for (uri in uris) {
                val path = FileUtils.getPath(this, uri.toString())
                val isImageValid =
                    FileUtils.isImageFile(
                        presenter.getFileType(path)
                    )
                if (isImageValid) {
                    selectedImagePaths.add(uri)
                }
            }
        }

        for (toDisplay in photoAttachments) {
            val isLocalPathValid = ViewUtils.isValid(toDisplay.localPath)
            if (isLocalPathValid) {
                if (selectedImagePaths.contains(toDisplay.pathUri)) {
                    selectedImagePaths.remove(toDisplay.pathUri)
                }
            }

        }

        // Each new image is passed to the editor as its absolute file path together with the URI
        // it came from.
        val files = ArrayList<SelectedFile>()
        for (uri in selectedImagePaths) {
            val localPath = FileUtils.getPath(
                this,
                uri.toString()
            )
            val file = File(localPath)

            files.add(
                SelectedFile(
                    file.getAbsolutePath(),
                    uri
                )
            )
        }


        // If every pick was already held or invalid, the editor does not open.
        if (files.isNotEmpty()) {
            openDoodle(files)
        }
    }

    /**
     * An attachment whose id is not -1 is a server answer and is tracked for deletion; one with id
     * -1 is local and is removed from the first kind list that holds it, falling through to audio.
     */
    override fun onAttachmentRemoved(attachment: Attachment) {
        if (attachment.id != -1) {
            deletedAnswers.add(attachment)
            answerAttachments.remove(attachment)
        } else {
            when {
                documentAttachments.contains(attachment) -> {
                    documentAttachments.remove(attachment)
                }
                photoAttachments.contains(attachment) -> {
                    photoAttachments.remove(attachment)
                }
                else -> {
                    audioAttachments.remove(attachment)
                }
            }

        }
        // The label shows the adapter count minus one, for example 4 items give 3, while 1 or 0
        // items give 0.
        val currentSize = answersAdapter.itemCount

        if (currentSize > 1){
            binding.tvAnswersCount.text = getString(R.string.label_Your_Answer, currentSize-1)
        }else{
            binding.tvAnswersCount.text = getString(R.string.label_Your_Answer, 0)
        }
    }


    /**
     * Built when the activity object is created, with 20 as an argument. List results go to
     * onImagesPicked or onDocumentsPicked, and the single nullable Uri callback wraps its value in
     * a list, which stays empty on null so no editor opens.
     */
    private val pickerUtil: PickerUtil = PickerUtil(this, 20, this , {
        onImagesPicked(ArrayList(it))
    }, null, null,{
        onDocumentsPicked(ArrayList(it))
    }, null, {
        val list = mutableListOf<Uri>()
        it?.let { it1 -> list.add(it1) }
        onImagesPicked(ArrayList(list))
    })

    /**
     * Request code 12345 must match the check in onActivityResult.
     */
    fun openDoodle(files: ArrayList<SelectedFile>) {
        val intent = Intent(this, DoodleActivity::class.java)
        intent.putParcelableArrayListExtra("FILE_PATHS_LIST", files)
        startActivityForResult(intent, 12345)
    }


    /**
     * The voice memo row is made visible and clickable only when the presenter setting equals YES;
     * otherwise the layout's own visibility applies.
     */
    fun setupAttachSheet() {
        attachBottomSheet = BottomSheetDialog(this)
        val sheetView = layoutInflater.inflate(R.layout.layout_bottom_sheet_attach_new, null)
        val llVoiceMemo = sheetView.findViewById<LinearLayout>(R.id.ll_voice_memo)

        val llDoc = sheetView.findViewById<LinearLayout>(R.id.ll_doc)
        val llImage = sheetView.findViewById<LinearLayout>(R.id.ll_image)
        val llCameraImage = sheetView.findViewById<LinearLayout>(R.id.ll_camera_image)
        val tvCancel = sheetView.findViewById<Button>(R.id.tv_cancel)
        val ivClose = sheetView.findViewById<ImageView>(R.id.iv_close)

        if(presenter.getVoiceMemoSetting() == AppConstants.YesNo.YES.value){
            llVoiceMemo.visibility = View.VISIBLE
            llVoiceMemo.setOnClickListener { onVoiceMemoClick() }

        }
        llDoc.setOnClickListener { onDocumentClick() }
        llImage.setOnClickListener { onImageClick() }
        llCameraImage.setOnClickListener { onCameraClick() }
        ivClose.setOnClickListener { attachBottomSheet?.dismiss() }
        tvCancel.setOnClickListener { attachBottomSheet?.dismiss() }
        attachBottomSheet?.setContentView(sheetView)
    }

    /**
     * Each sheet action dismisses the sheet before starting its own flow.
     */
    fun onVoiceMemoClick() {
        attachBottomSheet?.dismiss()
        startVoiceMemo()
    }

    fun onDocumentClick() {
        attachBottomSheet?.dismiss()
        pickDocumentsWithPermission()
    }

    fun onImageClick() {
        attachBottomSheet?.dismiss()
        pickPhotosWithPermission()
    }

    /**
     * Request code 1020 under the Camera use case leads onPermissionResult back to openCamera once
     * granted.
     */
    fun onCameraClick() {
        attachBottomSheet?.dismiss()
        if (isPermissionGranted(Manifest.permission.CAMERA)) {
            openCamera()
        } else {
            requestPermissions(
                PermissionUseCase.Camera(
                    1020,
                    presenter.getPermissions(Manifest.permission.CAMERA)
                )
            )
        }
    }

    /**
     * Blocks when the adapter, which also holds server answers, has 20 items, or when the local
     * files reach 20. For example 15 server answers plus 5 new files fill the adapter and block.
     */
    fun onAddAttachmentAction() {
        if (answersAdapter.itemCount >= 20 || (photoAttachments.size + documentAttachments.size + audioAttachments.size) >= 20) {
            showToastRes(R.string.cant_add_more_than_20_file)
        } else {
            attachBottomSheet?.show()
        }
    }

    /**
     * The chat screen gets the participant, a source value of 1 and the batch id as the source id.
     */
    fun openChat(conversationId: String?, dbParticipant: DbParticipant) {
        startActivity(
            Intent(
                this,
                ChatWindowActivity::class.java
            )
                .putExtra("Participant_Parcel", dbParticipant)
                .putExtra("CONVERSATION_SOURCE", 1)
                .putExtra("CONVERSATION_SOURCE_ID", batchId)
        )
    }


    /**
     * Counts only local files against the limit, not server answers.
     */
    fun openCamera() {
        hideKeyboard()

        if((photoAttachments.size + documentAttachments.size + audioAttachments.size) >= 20){
            showToast(getString(R.string.cant_add_more_than_20_file))
        } else {
            pickerUtil.launchPicker("camera", false)
        }
    }


    /**
     * On API 29 (Q) and below, storage read permission is needed before picking; on later versions
     * the picker launches directly.
     */
    fun pickPhotosWithPermission() {
        hideKeyboard()

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if (isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                pickPhotos()
            } else {
                requestPermissions(
                    PermissionUseCase.Photo(
                        1014,
                        presenter.getPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                    )
                )
            }
        } else {
            pickPhotos()
        }

    }

    /**
     * Same version rule as photos, but a grant comes back under the Document use case and runs
     * pickDocuments.
     */
    fun pickDocumentsWithPermission() {
        hideKeyboard()


        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if (isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                pickDocuments()
            } else {
                requestPermissions(
                    PermissionUseCase.Document(
                        1015,
                        presenter.getPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                    )
                )
            }
        } else {
            pickDocuments()
        }

    }

    /**
     * The cap is checked again here because permission callbacks also reach this method.
     */
    fun pickPhotos() {
        if(photoAttachments.size + documentAttachments.size + audioAttachments.size >= 20){
            showToast(getString(R.string.cant_send_more_than_attachments, 20))
        } else {
            pickerUtil.launchPicker("photo",true)
        }
    }

    fun pickDocuments() {
        if(photoAttachments.size + documentAttachments.size + audioAttachments.size >= 20){
            showToast(getString(R.string.cant_send_more_than_attachments, 20))
        } else {
            pickerUtil.launchPicker("document",true)
        }
    }

    /**
     * Only the adapter count is checked here, before the microphone permission.
     */
    fun startVoiceMemo() {
        if(answersAdapter.itemCount >= 20){
            showToastRes(R.string.cant_add_more_than_20_file)
        } else {
            if (isPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
                showRecordingDialog()
            } else {
                requestPermissions(
                    PermissionUseCase.Audio(
                        1016,
                        presenter.getPermissions(Manifest.permission.RECORD_AUDIO)
                    )
                )
            }
        }
    }

    /**
     * Returns without a recorder if MediaSaver cannot create the file.
     */
    fun startRecording() {
        val audioFile = MediaSaver.createAudioFile(this) ?: return

        mediaRecorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setOutputFile(audioFile.path)

            // Gives mono AAC at 16 kbps and 48 kHz; setMaxDuration takes milliseconds, so 300000
            // is five minutes. The output format must be set before the encoder, and prepare()
            // must follow all setters.
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioChannels(1)
            setMaxDuration(300000)
            setAudioEncodingBitRate(16000)
            setAudioSamplingRate(48000)

            // On failure only a toast and a log follow; isRecording stays false and
            // recordedAttachment is not set.
            try {
                prepare()
                start()
                recordingStartTime = System.currentTimeMillis()
                isRecording = true
                recordedAttachment = Attachment().apply {
                    localPath = audioFile.path
                }
                recordingAnimation?.playAnimation()
                val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                // VibrationEffect exists only from API 26 (O); older versions use the plain
                // duration call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    vibrator.vibrate(100)
                }
                showToastRes(R.string.recording_started)
            } catch (e: Exception) {
                showToastRes(R.string.recording_failed)
                Log.e("AUDIO", "prepare() failed ${e.message}")
            }
        }
    }


    /**
     * Builds a new dialog on each call and points recordingAnimation at its animation view.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun showRecordingDialog() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.layout_dialog_audio_record)

        recordingAnimation=dialog.findViewById(R.id.lavVoice)

        val btnRecord = dialog.findViewById<Button>(R.id.btnStartStopRecording)

        // Recording runs while the button is held down
        btnRecord.setOnTouchListener { _, event ->
            when (event.action) {
                // Pressing down starts a take; releasing dismisses the dialog first and then
                // stops, but only if the start succeeded.
                MotionEvent.ACTION_DOWN -> {
                    startRecording()
                    return@setOnTouchListener true
                }
                MotionEvent.ACTION_UP -> {
                    if (isRecording) {
                        if(dialog.isShowing) {
                            dialog.dismiss()
                        }
                        stopRecording()
                    }
                    return@setOnTouchListener true
                }
            }
            // Any other touch action is left unhandled.
            false
        }

        dialog.show()
    }

    /**
     * MediaRecorder.stop() throws when called too soon after start, so stop and release sit in a
     * try block and an exception is only printed.
     */
    fun stopRecording() {
        isRecording = false
        recordingAnimation?.cancelAnimation()

        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(100L)

        try {
            mediaRecorder?.apply {
                stop()
                release()
            }
            mediaRecorder = null
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val duration = System.currentTimeMillis() - recordingStartTime

        // A take of 1000 ms or less is dropped; for example 800 ms gives the too-short toast,
        // while 1500 ms is added to audioAttachments.
        if (duration <= 1000) {
            showToastRes(R.string.recording_too_short)
            recordedAttachment = null
        }

        recordedAttachment?.let {
            audioAttachments.add(it)
            refreshAnswersAdapter()
            showToastRes(R.string.recording_completed)
        }

    }

    /**
     * Rebuilds from scratch in a fixed order: server answers, documents, photos, then audio. The
     * count label is taken from the adapter afterwards.
     */
    fun refreshAnswersAdapter() {
        answersAdapter.clearItems()
        answersAdapter.addItems(answerAttachments)
        answersAdapter.addItems(documentAttachments)
        answersAdapter.addItems(photoAttachments)
        answersAdapter.addItems(audioAttachments)
        binding.tvAnswersCount.text = getString(R.string.label_Your_Answer, answersAdapter.itemCount)
    }

    /**
     * A grant retries the action that asked for it, a denial shows a toast, and the superclass is
     * always told afterwards.
     */
    override fun onPermissionResult(permissionUseCase: PermissionUseCase) {
        when (permissionUseCase) {
            is PermissionUseCase.Photo -> {
                if (permissionUseCase.isGranted()) {
                    pickPhotos()
                } else {
                    showToast(getString(R.string.storage_permission_required))
                }
            }

            is PermissionUseCase.Document -> {
                if (permissionUseCase.isGranted()) {
                    pickDocuments()
                } else {
                    showToast(getString(R.string.storage_permission_required))
                }
            }

            is PermissionUseCase.Audio -> {
                if (permissionUseCase.isGranted()) {
                    showRecordingDialog()
                } else {
                    showToast(getString(R.string.microphone_permission_is_required))
                }
            }

            is PermissionUseCase.Camera -> {
                if (permissionUseCase.isGranted()) {
                    openCamera()
                } else {
                    showToast(getString(R.string.camera_permission_is_required))
                }
            }

            else -> {}
        }
        super.onPermissionResult(permissionUseCase)
    }

    /**
     * Detaching only when injection happened covers the early finish in onCreate.
     */
    override fun onDestroy() {
        if (::presenter.isInitialized) {
            presenter.onDetach()
        }
        super.onDestroy()
    }

    /**
     * A caller that started this screen for a result receives RESULT_OK.
     */
    fun finishWithResult() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * A url that is empty after trimming spaces and control characters marks the attachment as not
     * yet uploaded.
     */
    fun getUnuploadedPaths(attachments: ArrayList<Attachment>): ArrayList<String> {
        val unuploadedPaths: ArrayList<String> = arrayListOf()

        for(attachment: Attachment in attachments) {
            if (TextUtils.isEmpty(attachment.url.trim { it <= ' ' })) {
                unuploadedPaths.add(attachment.localPath)
            }
        }
        return unuploadedPaths
    }


    /**
     * The file type from presenter.getFileType picks which list is searched, and the first entry
     * with the same localPath is replaced; a type matching none of the three kinds changes
     * nothing.
     */
    fun updateAttachmentInList(attachment: Attachment) {
        val localPath = presenter.getFileType(attachment.localPath)

        if (FileUtils.isImageFile(localPath)) {
            for (i in 0 until photoAttachments.size) {
                if (photoAttachments[i].localPath == attachment.localPath) {
                    photoAttachments[i] = attachment
                    break
                }
            }
        } else if (FileUtils.isDocumentFile(localPath)) {
            for (i in 0 until documentAttachments.size) {
                if (documentAttachments[i].localPath == attachment.localPath) {
                    documentAttachments[i] = attachment
                    break
                }
            }
        } else if(FileUtils.isAudioFile(localPath)){
            for (i in 0 until audioAttachments.size) {
                if (audioAttachments[i].localPath == attachment.localPath) {
                    audioAttachments[i] = attachment
                    break
                }
            }
        }
    }


    companion object
}
