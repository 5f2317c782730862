/*
 * Composes a broadcast message for recipients chosen on an earlier screen. The launching intent
 * supplies the recipient lists, the target ids and any draft text or attachment. The user can add
 * one document, image or hold-to-record voice note through the shared attachments list, which each
 * picker and recording replaces. Sending goes through the presenter, after uploading the first
 * attachment with FileUploader when there is one. Leaving by back or by tapping the recipients
 * area returns the selection and draft to the caller, and onBroadcastSent posts an event and
 * finishes.
 */
package co.valmera.app.ui.common.chatV2.createBroadcast

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.crashlytics.FirebaseCrashlytics

import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.chat.Message
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity
import co.valmera.app.ui.tutor.composemessage.AttachmentAdapter
import co.valmera.app.utils.picker.PickerUtil
import analytics.Analytics
import co.valmera.app.databinding.ActivityCreateBroadcastBinding
import utils.AppConstants
import mj.MediaSaver
import helpers.FileUploader
import mj.FileUtils
import helpers.ProgressDialogUtils
import upload.UploadCallback
import broadcast.CreateBroadcastPresenter
import broadcast.CreateBroadcastView
import events.BroadcastSentEvent
import java.io.File
import java.util.HashMap
import javax.inject.Inject

/**
 * Implements CreateBroadcastView, so the presenter attached in injectDependencies reports back
 * through showProgress, hideProgress2 and onBroadcastSent.
 */
class CreateBroadcastActivity :  co.valmera.app.ui.base.BaseActivity() , CreateBroadcastView{



    /**
     * Filled by getAppComponent().inject(this); it is unusable until injectDependencies has run in
     * onCreate.
     */
    @Inject
    lateinit var presenter : CreateBroadcastPresenter<CreateBroadcastView>

    private lateinit var binding : ActivityCreateBroadcastBinding
    private lateinit var pickerUtil : PickerUtil


    private var attachmentAdapter: AttachmentAdapter? = null
    /**
     * Shared by the pickers, the recorder, the adapter and sendBroadcast; only the element at
     * index 0 is ever uploaded and sent.
     */
    private var attachments : ArrayList<Attachment> = arrayListOf()
    private var bottomSheet : BottomSheetDialog? = null
    /**
     * Taken from the intent; zero or less closes the screen in readIntentExtras and blocks
     * validateAndSend.
     */
    private var selectedCount = 0
    var uploadTask: FileUploader? = null
    /**
     * Both user lists and isAllSelected are forwarded unchanged to the presenter and handed back
     * in finishWithResult.
     */
    var selectedUsers = arrayListOf<ChatUser>()
    var unselectedUsers = arrayListOf<ChatUser>()
    /**
     * These id lists are read from the intent and passed straight to sendBroadcastMessage; nothing
     * here modifies them.
     */
    var batchIds = arrayListOf<Int>()
    var courseIds = arrayListOf<Int>()
    var userIds = arrayListOf<Int>()
    var appDownloadIds = arrayListOf<Int>()
    var isAllSelected: Boolean = false
    /**
     * Created at the end of readIntentExtras on the main thread; the upload failure callback posts
     * its UI work here, and onDestroy clears pending posts.
     */
    private var handler: Handler? = null
    /**
     * Set each time the record dialog is built, so it points at the animation view of the latest
     * dialog.
     */
    private var voiceAnimation : LottieAnimationView? = null
    private var mediaRecorder: MediaRecorder? = null
    private var isRecording = false
    /**
     * Set only after start() succeeds; stopRecording compares against it to reject recordings of
     * one second or less.
     */
    private var recordingStartTime: Long = 0
    /**
     * Created as soon as recording starts, with only localPath set, and moved into attachments by
     * stopRecording if long enough.
     */
    private var recordedAttachment: Attachment? = null


    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        binding = ActivityCreateBroadcastBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Must come before readIntentExtras, which calls presenter.getVoiceNoteStatus and builds
        // the adapter with the presenter.
        injectDependencies()
        // Runs after setContentView because it writes the message field and installs click
        // listeners on the bound views.
        readIntentExtras()
        setupToolbar()

        // Each pick replaces the current attachments rather than appending to them.
        pickerUtil = PickerUtil(this, 1, this, onPhotosPicked = { imageUris ->
            val uris = ArrayList(imageUris)
            replaceImageAttachments(uris)
        }, onDocumentsPicked = {
            val uris = ArrayList(it)
            replaceDocumentAttachments(uris)
        })
    }

    private fun stopRecording() {
        isRecording = false
        voiceAnimation?.cancelAnimation()
        // A short vibration marks the end of recording.
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator

        vibrator.vibrate(100)

        // stop() throws if the recorder captured no data, which is what a very quick release
        // produces; the exception is swallowed so the too-short check below still runs. On that
        // path release() still runs and mediaRecorder is cleared.
        mediaRecorder?.apply {
            try {
                stop()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                release()
                mediaRecorder = null
            }

        }

        // Example: released 800 ms after start gives 800 <= 1000, so the toast shows,
        // recordedAttachment is dropped and attachments stay as they were.
        if (System.currentTimeMillis() - recordingStartTime <= 1000) {
            showToast(getString(R.string.recording_too_short))
            recordedAttachment = null
        }

        // A long-enough recording becomes the only attachment, and the list is rebuilt so it
        // shows.
        recordedAttachment?.let {
            attachments.clear()
            attachments.add(it)
            setupAttachmentList()
            Toast.makeText(this, getString(R.string.recording_completed), Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Releases a recorder still held if the screen dies mid-recording, and drops queued failure
     * posts so they do not touch a finished activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler?.removeCallbacksAndMessages(null)
        mediaRecorder?.release()
        mediaRecorder = null
        isRecording = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow takes the same path as back, returning the draft instead of
        // discarding it.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        finishWithResult()
    }

    /**
     * Hands back the selection and draft with RESULT_OK; the attachment and message keys match the
     * ones readIntentExtras reads, so reopening this screen with this intent restores the draft.
     */
    private fun finishWithResult() {
        val resultIntent = Intent()
        resultIntent.putExtra("extra_selected_items", selectedUsers)
        resultIntent.putExtra("extra_unselected_items", unselectedUsers)
        resultIntent.putExtra("extra_is_all_selected", isAllSelected)
        resultIntent.putExtra("extra_attachment", attachments)
        resultIntent.putExtra("extra_message", binding.layoutMessageInput.etMessage.text.toString())
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    /**
     * Finishes without setting a result; readIntentExtras calls it when the selected count is zero
     * or less.
     */
    fun onNoRecipients() {
        showToastRes(R.string.select_recipients)
        finish()
    }

    /**
     * The count is both the plural selector and the format argument, so 3 picks the plural form
     * and prints 3.
     */
    private fun showRecipientCount(count: Int) {
        binding.tvRecipientsTitle.text = getString(R.string.text_recipients)
        binding.tvRecipientsCount.visibility = View.VISIBLE
        binding.tvRecipientsCount.text = resources.getQuantityString(
            R.plurals.x_recipients_with_size,
            count,
            count
        )
    }

    /**
     * Attaches this view to the presenter right after injection, before any presenter call in
     * readIntentExtras.
     */
    private fun injectDependencies() {
        getAppComponent().inject(this)
        presenter.onAttach(this)
    }

    override fun hideProgress2() {
        ProgressDialogUtils.dismissProgressDialog()
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        // The non-null assertions rely on setSupportActionBar on the line above having installed
        // the toolbar.
        supportActionBar!!.setTitle(R.string.label_start_broadcast)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Each extra is read only when present, so missing extras keep the field defaults; a null list
     * from getIntegerArrayListExtra also falls back to an empty list.
     */
    private fun readIntentExtras() {
        if (intent.hasExtra("PARAM_SELECTED_LIST"))
            selectedUsers = intent.getSerializableExtra("PARAM_SELECTED_LIST") as ArrayList<ChatUser>
        if (intent.hasExtra("PARAM_UNSELECTED_LIST"))
            unselectedUsers =
                intent.getSerializableExtra("PARAM_UNSELECTED_LIST") as ArrayList<ChatUser>
        if (intent.hasExtra("PARAM_IS_ALL_SELECTED"))
            isAllSelected = intent.getBooleanExtra("PARAM_IS_ALL_SELECTED", false)
        if (intent.hasExtra("PARAM_SELECTED_COUNT"))
            selectedCount = intent.getIntExtra("PARAM_SELECTED_COUNT", 0)

        if (intent.hasExtra("PARAM_BATCH_IDS"))
            batchIds = intent.getIntegerArrayListExtra("PARAM_BATCH_IDS") ?: arrayListOf()
        if (intent.hasExtra("PARAM_COURSE_IDS"))
            courseIds = intent.getIntegerArrayListExtra("PARAM_COURSE_IDS") ?: arrayListOf()
        if (intent.hasExtra("PARAM_USER_IDS"))
            userIds = intent.getIntegerArrayListExtra("PARAM_USER_IDS") ?: arrayListOf()
        if (intent.hasExtra("PARAM_APPDOWNLOADS_IDS"))
            appDownloadIds = intent.getIntegerArrayListExtra("PARAM_APPDOWNLOADS_IDS") ?: arrayListOf()

        // A draft attachment carried back from another screen is restored and displayed
        // immediately.
        if (intent.hasExtra("extra_attachment")) {
            attachments = intent.getParcelableArrayListExtra("extra_attachment") ?: arrayListOf()
            setupAttachmentList()
        }

        if (intent.hasExtra("extra_message")) {
            binding.layoutMessageInput.etMessage.setText(intent.getStringExtra("extra_message"))
        }

        // In the deep-link case, tapping recipients opens SelectRecipientActivity with the current
        // selection and draft and closes this screen; otherwise the tap returns to the caller
        // through finishWithResult.
        if (intent.hasExtra("PARAM_OPEN_DEEPLINK")) {
            binding.recipientsLayout.setOnClickListener {
                val intent = Intent(this, SelectRecipientActivity::class.java).apply {
                    putExtra("extra_selected_items", selectedUsers)
                    putExtra("extra_message", binding.layoutMessageInput.etMessage.text.toString())
                    putExtra("extra_type", "broadcast")
                    putExtra("broadcast_deeplink", "BROADCAST_DEEPLINK")
                }
                startActivity(intent)
                finish()
            }
        } else {
            binding.recipientsLayout.setOnClickListener { finishWithResult() }
        }

        // The bottom sheet is only prepared here; it opens when the attachment icon is tapped.
        if (selectedCount > 0) {
            showRecipientCount(selectedCount)
            showAttachmentSheet()
        }
        else {
            onNoRecipients()
        }

        binding.layoutMessageInput.ivSendMessage.setOnClickListener {
            validateAndSend()
        }

        // bottomSheet stays null when there were no recipients, so the tap then does nothing.
        binding.layoutMessageInput.ivAttachment.setOnClickListener { bottomSheet?.show() }

        // The voice note button stays hidden unless the presenter reports the YES value.
        if (presenter.getVoiceNoteStatus() == AppConstants.YesNo.YES.value) {
            binding.layoutMessageInput.ivVoiceNote.visibility = View.VISIBLE
            binding.layoutMessageInput.ivVoiceNote.setOnClickListener {
                showRecordDialog()
            }
        }

        handler = Handler()
    }

    override fun showProgress(title: String, message: String) {
        ProgressDialogUtils.showProgressDialog(this , message , title)
    }

    private fun startRecording() {
        // If no file can be created, the failure is logged and the method returns before creating
        // a recorder, so isRecording stays false and releasing the button will not call
        // stopRecording.
        val voiceFile = MediaSaver.createAudioFile(this) ?: run {
            FirebaseCrashlytics.getInstance().log("Voice Memo - Unable to create file to save voice memo")
            return
        }
        mediaRecorder = MediaRecorder()
        mediaRecorder?.apply {

            // MediaRecorder needs the source set before the output format, and the format before
            // the encoder and prepare(), so this order matters.
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setOutputFile(voiceFile.path)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioChannels(1)
            // 5 * 60 * 1000 gives 300000 ms.
            setMaxDuration(5 * 60 * 1000)  // Set duration to 5 minutes
            setAudioEncodingBitRate(16000)


            setAudioSamplingRate(48000)

            // Any failure in prepare() or start() skips the state changes, so isRecording stays
            // false and the toast reports the failure.
            try {
                prepare()
                start()
                recordingStartTime = System.currentTimeMillis()
                isRecording = true

                // pathUri is left null, so the uris getter never counts a voice note when
                // deduplicating picked files.
                val attachment = Attachment().apply {
                    localPath = voiceFile.path
                }

                recordedAttachment = attachment
                voiceAnimation?.playAnimation()

                // Start vibration upon successful recording start
                val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator

                // VibrationEffect exists only from API 26; older devices use the plain duration
                // overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    vibrator.vibrate(100)
                }

                showToast(getString(R.string.recording_started))


            } catch (e: Exception) {
                showToast(getString(R.string.recording_failed))
                Log.e("AUDIO", "prepare() failed ${e.message}")
            }
        }
    }

    private fun sendBroadcast() {

        // Only the first attachment's local path is turned into a file; any further entries are
        // ignored.
        val attachmentFile = if (attachments.size > 0) File(attachments[0].localPath) else null

        val data = HashMap<String, Any>()
        data["tutor_id"] = presenter.dataManager.getTutorId()
        data["screen_name"] = "chat"
        // The analytics event is logged before sending starts, whatever the outcome.
        Analytics.logEvent("chat_broadcast_message_sent", data, this)

        // With an attachment, sending takes two steps: upload first, then send with the returned
        // URL. Without one, the message goes out at once with an empty format string.
        if (attachmentFile != null) {
            showProgress(getString(R.string.step_1_of_2), getString(R.string.uploading_file))
            uploadAttachment(attachmentFile)

        } else {
            showProgress(getString(R.string.broadcast_message), getString(R.string.sending_broadcast_message))
            presenter.sendBroadcastMessage(
                courseIds, batchIds, userIds, appDownloadIds, selectedUsers,
                unselectedUsers, isAllSelected, buildMessage(null) ,"")
        }
    }

    private fun uploadAttachment(attachmentFile: File) {
        // Kept in a field so the running uploader stays referenced while it executes.
        uploadTask = FileUploader(attachmentFile, presenter.dataManager)
        uploadTask!!.setCallback(object : UploadCallback {
            override fun onProgress(progress: Long?) {
                updateProgress(progress ?: 0L)
            }

            // The message is built only now, so it uses the input text as it stands when the
            // upload finishes, plus the URL and format returned by the upload.
            override fun onSuccess(attachment: Attachment) {
                showProgress(
                    getString(R.string.step_2_of_2),
                    getString(R.string.sending_broadcast_message)
                )
                presenter.sendBroadcastMessage(
                    courseIds, batchIds, userIds, appDownloadIds, selectedUsers,
                    unselectedUsers, isAllSelected, buildMessage(attachment.url) ,attachment.format)
            }

            // Posted to handler so the dialog and toast run on the main thread; the user stays on
            // the screen with the draft intact.
            override fun onFailure(exception: Exception) {
                handler?.post {
                    hideProgress2()
                    showToastRes(R.string.error_uploading_attachments_try_again)
                }
            }

            fun updateProgress(progress: Long) {
            }
        })
        uploadTask?.execute()
    }

    /**
     * Posts BroadcastSentEvent on the application event bus so other subscribers can react, then
     * returns RESULT_OK with a marker extra of 1.
     */
    override fun onBroadcastSent() {
        (this.applicationContext as ValmeraApplication).getEventBus().post(BroadcastSentEvent())
        val intent = Intent()
        intent.putExtra("extra_result_intent", 1)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Example: three recipients, text of spaces only and no attachment gives an empty trimmed
     * string and size 0, so the empty-message snackbar shows; any non-blank text or one attachment
     * lets it send.
     */
    private fun validateAndSend() {
        if (selectedCount <= 0) {
            showSnackbar(getString(R.string.select_recipients_first))
        } else if (TextUtils.isEmpty(binding.layoutMessageInput.etMessage.text.toString().trim()) && attachments.size < 1) {
            showSnackbar(getString(R.string.message_cant_empty))
        } else {
            hideKeyboard()
            sendBroadcast()
        }
    }

    /**
     * Keeps the content Uri for deduplication and resolves a file path through FileUtils, which
     * sendBroadcast later wraps in a File.
     */
    private fun buildAttachments(attachmentUris: ArrayList<Uri>): ArrayList<Attachment> {
        val attachmentList = ArrayList<Attachment>()
        for (i in attachmentUris.indices) {
            val rawFile = attachmentUris[i]

            val attachment = Attachment()
            attachment.pathUri = rawFile
            attachment.localPath = FileUtils.getPath(this, rawFile.toString())
            attachmentList.add(attachment)
        }
        return attachmentList
    }

    /**
     * s is the uploaded attachment URL; null selects the without-attachment type and a URL the
     * with-attachment type, and the URL is stored either way.
     */
    private fun buildMessage(s: String?): Message {
        val message = Message()
        message.setMessage(binding.layoutMessageInput.etMessage.text.toString())

        if (s==null) {
            message.setMessageType(
                java.lang.String.valueOf(
                    AppConstants.MessageType.WITHOUT_ATTACHMENT.value
                )
            )
        } else  {
            message.setMessageType(
                java.lang.String.valueOf(
                    AppConstants.MessageType.WITH_ATTACHMENT.value
                )
            )
        }
        message.setAttachmentUrl(s)
        return message
    }

    /**
     * Recomputed on every access from the current attachments, skipping entries with no pathUri,
     * such as recorded voice notes.
     */
    private val uris: ArrayList<Uri>
        get() {
            val uris = ArrayList<Uri>()
            for (i in attachments.indices) {
                val attachment = attachments[i]
                attachment.pathUri?.let { uris.add(it) }
            }
            return uris
        }


    /**
     * Drops picked Uris already attached, then replaces the whole list with the rest. Example:
     * attachments [A], picked [A, B] gives alreadyAdded [A], then imageUris [B], and attachments
     * become [B].
     */
    private fun replaceImageAttachments(imageUris: ArrayList<Uri>) {

        val alreadyAdded = ArrayList<Uri>()
        for (uri in uris) {
            for (newUri in imageUris) {
                if (newUri == uri) {
                    alreadyAdded.add(newUri)
                }
            }
        }
        imageUris.removeAll(alreadyAdded)
        attachments.clear()
        attachments.addAll(buildAttachments(imageUris))
        setupAttachmentList()
    }

    /**
     * Same dedupe-then-replace steps as replaceImageAttachments, applied to picked documents.
     */
    private fun replaceDocumentAttachments(documentUris: ArrayList<Uri>) {

        val alreadyAdded = ArrayList<Uri>()
        for (uri in uris) {
            for (newUri in documentUris) {
                if (newUri == uri) {
                    alreadyAdded.add(newUri)
                }
            }
        }
        documentUris.removeAll(alreadyAdded)
        attachments.clear()
        attachments.addAll(buildAttachments(documentUris))
        setupAttachmentList()
    }


    /**
     * Recording needs RECORD_AUDIO and an empty attachments list, keeping the one-attachment limit
     * that the toast formats with 1.
     */
    private fun showRecordDialog() {
        if (isPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
            if (attachments.isEmpty()) {
                val dialog = Dialog(this)
                dialog.setContentView(R.layout.layout_dialog_audio_record)
                voiceAnimation = dialog.findViewById(R.id.lavVoice)

                // Press starts recording and release stops it only when recording actually began;
                // returning false leaves the event unconsumed, so the button keeps its normal
                // touch handling.
                dialog.findViewById<Button>(R.id.btnStartStopRecording).setOnTouchListener { v, event ->
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        startRecording()
                    } else if (event.action == MotionEvent.ACTION_UP && isRecording) {
                        if (dialog.isShowing) dialog.dismiss()
                        stopRecording()
                    }
                    return@setOnTouchListener false
                }
                dialog.show()
            } else {
                showToast(getString(R.string.cant_send_more_than_attachments, 1))
            }
        } else {
            val permissions = presenter.getPermissionRequests(Manifest.permission.RECORD_AUDIO)
            requestPermissionsLegacy(100 + 1, *permissions)
        }
    }





    /**
     * Up to API 29 the storage permission and the one-attachment limit are checked first; on newer
     * versions the picker opens directly, and the pick replaces any current attachment.
     */
    private fun pickDocument() {
        hideKeyboard()
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if (isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                if (attachments.isEmpty()) {
                    openDocumentPicker()
                } else {
                    showToast(getString(R.string.cant_send_more_than_attachments, 1))
                }
            } else {
                val permissions = presenter.getPermissionRequests(Manifest.permission.READ_EXTERNAL_STORAGE)
                requestPermissionsLegacy(345, *permissions)
            }
        } else {
            openDocumentPicker()
        }
    }

    /**
     * Mirrors pickDocument for images, using request code 346 instead of 345.
     */
    private fun pickImage() {
        hideKeyboard()
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if (isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                if (attachments.isEmpty()) {
                    openImagePicker()
                } else {
                    showToast(getString(R.string.cant_send_more_than_attachments, 1))
                }
            } else {
                val permissions = presenter.getPermissionRequests(Manifest.permission.READ_EXTERNAL_STORAGE)
                requestPermissionsLegacy(346, *permissions)
            }
        } else {
            openImagePicker()
        }
    }

    private fun openDocumentPicker() {
        pickerUtil.launchPicker("document" , true)
    }

    private fun openImagePicker() {
        pickerUtil.launchPicker("photo" , true)
    }

    /**
     * Only request code 346 has a branch, and it shows its toast only when the grant did not come
     * from settings.
     */
    override fun onPermissionsGranted(requestCode: Int, isFromSetting: Boolean) {
        if (!isFromSetting) {
            when (requestCode) {
                346 -> {
                    showToast(getString(R.string.storage_permission_required_for_attaching_media))
                }
            }
        }
    }

    /**
     * Builds a new adapter on each call over the same attachments list, so removing an item in the
     * adapter also changes what sendBroadcast and the pickers see.
     */
    private fun setupAttachmentList() {
        binding.rvAttachments.setHasFixedSize(true)
        val linearLayoutManager = LinearLayoutManager(this)
        binding.rvAttachments.layoutManager = linearLayoutManager
        attachmentAdapter = AttachmentAdapter(this, attachments, presenter,false,true)
        binding.rvAttachments.adapter = attachmentAdapter

        attachmentAdapter?.setOnRemoveListener {
            attachments.remove(it)
            attachmentAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Built once in readIntentExtras and reused on every tap of the attachment icon; each option
     * dismisses the sheet before starting its picker flow.
     */
    private fun showAttachmentSheet() {
        bottomSheet = BottomSheetDialog(this)

        val contentView = layoutInflater.inflate(R.layout.layout_bottomsheet_chats_new, null)

        val tvOption1 = contentView.findViewById<TextView>(R.id.tv_option_1)
        val tvOption2 = contentView.findViewById<TextView>(R.id.tv_option_2)
        val tvCancel = contentView.findViewById<TextView>(R.id.tv_cancel)

        with(tvOption1) {
            text = context.getString(R.string.document)
            visibility = View.VISIBLE
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_doc_gray, 0, 0, 0)
            this.setOnClickListener {
                bottomSheet?.dismiss()
                pickDocument()
            }
        }
        with(tvOption2) {
        text = context.getString(R.string.image)
        this.visibility = View.VISIBLE
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_image_gray, 0, 0, 0)
        this.setOnClickListener {
            bottomSheet?.dismiss()
            pickImage()
        }
    }

        tvCancel.setOnClickListener { bottomSheet?.dismiss() }

    bottomSheet?.setContentView(contentView)
    }
}
