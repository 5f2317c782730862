/*
 * Shows one study-material folder: its name, its tags and its attachments, split into an image
 * list and a document list. For users allowed to manage the folder, it also lets them add an
 * attachment, remove one or delete the folder. onCreate checks the launch extras, injects and
 * attaches the presenter, builds the views and asks the presenter for the folder detail, which
 * comes back through FolderDetailView callbacks such as showFolderDetail. Adding a file runs in
 * order: limit check, permission check, file picker, onActivityResult, upload through
 * FileUploader, then presenter.addAttachment.
 */
package co.valmera.app.ui.common.freeresources.studymaterial.folderdetail

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.freeresources.FolderDetailModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.composemessage.AttachmentAdapter
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import javax.inject.Inject
import jc.ViewUtils
import co.valmera.app.databinding.ActivityFolderDetailBinding
import dialogs.ConfirmDialog
import dialoglisteners.ConfirmDialogListener
import nc.UploadCallback
import mj.CollectionUtils
import utils.FileUploader
import mj.FileUtils
import utils.StringUtils
import droidninja.filepicker.FilePickerBuilder
import droidninja.filepicker.models.sort.SortingTypes
import mvp.FolderDetailPresenter
import mvp.FolderDetailView

class FolderDetailActivity: BaseActivity(), FolderDetailView {

    /**
     * PARAM_FOLDER_NAME and PARAM_FOLDER_TAGS are read both from the launch intent and from the
     * CREATE_FOLDER_REQUEST_CODE result in onActivityResult.
     */
    companion object {
        private const val PARAM_ID = "PARAM_ID"
        private const val PARAM_FOLDER_NAME = "PARAM_FOLDER_NAME"
        private const val PARAM_FOLDER_TAGS = "PARAM_FOLDER_TAGS"
        /**
         * Keys under which the picker's result Intent carries the chosen Uris; the document branch
         * reads SELECTED_DOCS and the photo branch reads SELECTED_PHOTOS.
         */
        private const val RESULT_PARAM_SELECTED_DOCS = "SELECTED_DOCS"
        private const val RESULT_PARAM_SELECTED_PHOTOS = "SELECTED_PHOTOS"
        private const val CREATE_FOLDER_REQUEST_CODE = 123
        private const val FILE_PICKER_REQUEST_CODE = 233
        private const val REQUEST_CODE_DOCUMENT_PICKER = 234
        private const val WRITE_STORAGE_PERMISSION_REQUEST_CODE = 345
        private const val CAMERA_PERMISSION_REQUEST_CODE = 346
    }

    // Handler for posting runnables
    private var handler: Handler? = null

    // View Binding
    private lateinit var binding: ActivityFolderDetailBinding

    // Presenter
    @Inject
    lateinit var presenter: FolderDetailPresenter<FolderDetailView>

    // Variable
    private var folderId = 0
    private var folderName: String? = null
    private var folderTags: ArrayList<NameId>? = null
    /**
     * Built once in setupAttachBottomSheet; while it is null, showAttachOptions does nothing at
     * all, not even the limit toast.
     */
    private var attachBottomSheet: BottomSheetDialog? = null
    private var documentAdapter: AttachmentAdapter? = null
    private var imageAdapter: AttachmentAdapter? = null
    /**
     * Holds only the latest upload: each uploadFile call replaces it, and onDestroy cancels
     * whichever one is current.
     */
    private var uploadTask: FileUploader? = null
    /**
     * Built once in setupDeleteDialog and shown again each time the delete menu item is chosen.
     */
    private var deleteDialog: ConfirmDialog?= null

    /**
     * Both lists are passed to the adapters in setupAttachmentLists; showFolderDetail clears and
     * refills these same instances rather than assigning new lists, then notifies both adapters.
     */
    private var documents: ArrayList<Attachment> = ArrayList<Attachment>()
    private var images: ArrayList<Attachment> = ArrayList<Attachment>()

    /**
     * Cap on documents.size + images.size, checked before showing the sheet and again before each
     * picker. For example, 70 images and 30 documents give 100, so a toast naming the limit
     * appears instead.
     */
    private val maxAttachments = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflate binding
        binding = ActivityFolderDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // If required values are missing, show error and close
        if (!(intent.hasExtra(PARAM_ID) && intent.hasExtra(PARAM_FOLDER_NAME) && intent.hasExtra(PARAM_FOLDER_TAGS))) {
            showToastRes(R.string.error_loading)
            finish()
            return
        }

        // Fetch extras
        folderId = intent.getIntExtra(PARAM_ID, -1)
        folderName = intent.getStringExtra(PARAM_FOLDER_NAME)
        folderTags = intent.getParcelableArrayListExtra(PARAM_FOLDER_TAGS)

        // Initialize everything
        injectDependencies()
        setupViews()
        // The id is handed to the presenter before the first fetch is requested.
        presenter.setFolderId(folderId)
        // Fetch folder detail
        presenter.fetchFolderDetail(folderId)
        // Created only after the first fetch is requested; upload failures post their UI work
        // through it, and onDestroy removes anything still pending.
        handler = Handler()
    }

    /**
     * Hides the whole attachments container when both adapters are empty or not built yet, with
     * null counted as 0. For example, 0 images and 0 documents give GONE, while 1 image and 0
     * documents give VISIBLE.
     */
    private fun updateEmptyState() {
        // show / hide attachments container
        val numImages = imageAdapter?.itemCount ?: 0
        val numAttachments = documentAdapter?.itemCount ?: 0

        if (numImages + numAttachments < 1) {
            binding.layoutAttachments.visibility = View.GONE
        }
        else {
            binding.layoutAttachments.visibility = View.VISIBLE
        }
    }

    private fun showAttachOptions() {
        if (attachBottomSheet != null) {
            val numAttachments = documents.size + images.size

            if (numAttachments >= maxAttachments) {
                showToast(getString(R.string.cant_send_more_than_attachments, maxAttachments))
            }
            else {
                attachBottomSheet?.show()
            }
        }
    }

    /**
     * The document path needs only write storage. If it is granted, the picker opens at once;
     * otherwise the presenter builds the permission list, which is spread into the request under
     * WRITE_STORAGE_PERMISSION_REQUEST_CODE.
     */
    private fun requestDocumentPermission() {
        hideKeyboard()

        if (isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            pickDocument()
        } else {
            this.requestPermissionsLegacy(WRITE_STORAGE_PERMISSION_REQUEST_CODE, *presenter.buildPermissionRequests(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        }
    }

    /**
     * The image path needs camera and write storage, matching the camera support enabled in the
     * photo picker. If either is missing, both are requested together under
     * CAMERA_PERMISSION_REQUEST_CODE.
     */
    private fun requestCameraPermission() {
        hideKeyboard()

        if (isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && isPermissionGranted(Manifest.permission.CAMERA)
        ) {
            pickImage()
        } else {
            this.requestPermissionsLegacy(CAMERA_PERMISSION_REQUEST_CODE, *presenter.buildPermissionRequests(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        }
    }

    /**
     * Repeats the limit check from showAttachOptions. The picker allows a single file with an
     * empty preselection, and its result is handled in onActivityResult.
     */
    private fun pickDocument() {
        val numAttachments = documents.size + images.size

        if (numAttachments >= maxAttachments) {
            showToast(getString(R.string.cant_send_more_than_attachments, maxAttachments))
        }
        else {
            FilePickerBuilder.getInstance().setMaxCount(1)
                .setSelectedFiles(ArrayList<Uri>())
                .enableCameraSupport(true)
                .sortDocumentsBy(SortingTypes.NAME)
                .setActivityTheme(R.style.FilePickerTheme)
                .pickFile(this)
        }
    }

    /**
     * Same as pickDocument but opens the photo picker, whose chosen Uris come back under
     * RESULT_PARAM_SELECTED_PHOTOS.
     */
    private fun pickImage() {
        val numAttachments = documents.size + images.size

        if (numAttachments >= maxAttachments) {
            showToast(getString(R.string.cant_send_more_than_attachments, maxAttachments))
        }
        else {
            FilePickerBuilder.getInstance().setMaxCount(1)
                .setSelectedFiles(ArrayList<Uri>())
                .enableCameraSupport(true)
                .sortDocumentsBy(SortingTypes.NAME)
                .setActivityTheme(R.style.FilePickerTheme)
                .pickPhoto(this)
        }
    }

    /**
     * Each option dismisses the sheet before starting its own permission check, so the sheet is
     * closed if a permission prompt or picker opens.
     */
    private fun setupAttachBottomSheet() {
        attachBottomSheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_attach, null)
        val tvAttachDoc = view.findViewById<TextView>(R.id.tv_attach_doc)
        val tvAttachImg = view.findViewById<TextView>(R.id.tv_attach_image)
        val tvCancel = view.findViewById<TextView>(R.id.tv_cancel)

        tvAttachDoc.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_doc_black, 0, 0, 0)
        tvAttachImg.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_image_black, 0, 0, 0)

        tvAttachDoc.setOnClickListener {
            attachBottomSheet?.dismiss()
            requestDocumentPermission()
        }

        tvAttachImg.setOnClickListener {
            attachBottomSheet?.dismiss()
            requestCameraPermission()
        }

        tvCancel.setOnClickListener {
            attachBottomSheet?.let { it.dismiss() }
        }

        attachBottomSheet?.setContentView(view)
    }

    /**
     * Both lists are set up the same way. The last adapter argument is the same manage condition
     * that gates the add row and the edit/delete menu, and a tap on an attachment in either list
     * opens the remove confirmation.
     */
    private fun setupAttachmentLists() {
        binding.rvDocuments.setHasFixedSize(true)
        binding.rvDocuments.layoutManager = LinearLayoutManager(this)
        documentAdapter = AttachmentAdapter(this, documents, presenter, true, presenter.canManageFolder() && presenter.hasManagePermission())
        binding.rvDocuments.adapter = documentAdapter
        documentAdapter?.setAttachmentClickCallback(object : AttachmentAdapter.AttachmentClickCallback {
            override fun onAttachmentClicked(attachment: Attachment) {
                showRemoveAttachmentDialog(attachment)
            }
        })

        binding.rvImages.setHasFixedSize(true)
        binding.rvImages.layoutManager = LinearLayoutManager(this)
        imageAdapter = AttachmentAdapter(this, images, presenter, true, presenter.canManageFolder() && presenter.hasManagePermission())
        binding.rvImages.adapter = imageAdapter
        imageAdapter?.setAttachmentClickCallback(object : AttachmentAdapter.AttachmentClickCallback {
            override fun onAttachmentClicked(attachment: Attachment) {
                showRemoveAttachmentDialog(attachment)
            }
        })
    }

    private fun setupListeners() {
        binding.layoutAddAttachment.setOnClickListener {
            showAttachOptions()
        }
    }

    /**
     * Confirming passes the current folderId to presenter.deleteFolder and then closes the dialog;
     * cancelling only closes it.
     */
    private fun setupDeleteDialog() {
        deleteDialog = ConfirmDialog.newInstance(
            getString(R.string.cancel), getString(R.string.delete),
            getString(R.string.delete_folder), null
        )

        deleteDialog?.setListener(object : ConfirmDialogListener {
            override fun onPositiveClick() {
                presenter.deleteFolder(folderId)
                deleteDialog?.dismiss()
            }

            override fun onNegativeClick() {
                deleteDialog?.dismiss()
            }
        })
    }

    /**
     * appComponent.inject fills presenter, and onAttach then links it to this view; onDestroy
     * undoes the link with onDetach.
     */
    private fun injectDependencies() {
        appComponent.inject(this)
        presenter.onAttach(this)
    }

    /**
     * Also called again after a successful edit result, so the action bar title picks up the new
     * folderName.
     */
    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.let {
            it.title = folderName
            it.setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun setupViews() {
        // Toolbar
        setupToolbar()

        // Attach Bottom sheet
        setupAttachBottomSheet()

        // Delete dialog
        setupDeleteDialog()

        // Attachment lists
        setupAttachmentLists()

        // Listeners
        setupListeners()

        // Folder Name
        binding.tvFolderName.text = folderName

        // Tags text view
        val combinedTags = StringUtils.joinNames(folderTags)
        binding.tvTags.text = combinedTags

        // Disable nested scrolling of the lists
        ViewUtils.setNestedScrollingEnabled(binding.rvImages, false)
        ViewUtils.setNestedScrollingEnabled(binding.rvDocuments, false)

        // Show attach layout if permission available
        if (presenter.canManageFolder() && presenter.hasManagePermission()) {
            binding.layoutAddAttachment.visibility = View.VISIBLE
        }
        else {
            binding.layoutAddAttachment.visibility = View.GONE
        }
    }

    /**
     * A new dialog is created for each tap, so its listener captures that attachment and passes it
     * with folderId to presenter.removeAttachment.
     */
    private fun showRemoveAttachmentDialog(attachment: Attachment) {
        val confirmDialog = ConfirmDialog.newInstance(
            getString(R.string.cancel), getString(R.string.remove),
            getString(R.string.remove_attachment), null
        )

        confirmDialog.setListener(object : ConfirmDialogListener {
            override fun onPositiveClick() {
                presenter.removeAttachment(folderId, attachment)
                confirmDialog.dismiss()
            }

            override fun onNegativeClick() {
                confirmDialog.dismiss()
            }
        })
        confirmDialog.show(supportFragmentManager, ConfirmDialog.TAG)
    }

    /**
     * CollectionUtils.showProgressDialog takes the message before the title, so the arguments are
     * swapped here.
     */
    override fun showProgressDialog(title: String?, message: String?) {
        CollectionUtils.showProgressDialog(this, message, title)
    }

    /**
     * The caller shows step 1 of 2 while the file uploads. On success the dialog switches to step
     * 2 of 2 and presenter.addAttachment records the returned Attachment in the folder. On
     * failure, handler hides the dialog and shows a toast.
     */
    private fun uploadFile(file: File) {
        val uploadUrl = presenter.getUploadUrl()

        uploadTask = FileUploader(file, uploadUrl)
        uploadTask?.setCallback(object : UploadCallback {
            override fun onSuccess(remoteUrl: Attachment) {
                showProgressDialog(getString(R.string.step_2_of_2), getString(R.string.updating_folder))
                presenter.addAttachment(folderId, remoteUrl)
            }

            override fun onProgress(percent: Long?) {

            }

            override fun onFailure(e: Exception) {
                handler?.post {
                    hideProgress3()
                    showToast(getString(R.string.error_uploading_attachments_try_again))
                }
            }
        })
        uploadTask?.execute()
    }

    // Methods below implement FolderDetail Mvp interface

    override fun showFolderDetail(folderDetail: FolderDetailModel.FolderDetail) {
        images.clear()
        documents.clear()
        // Each attachment goes into exactly one list, chosen by FileUtils.isImageFormat on its
        // format; anything that is not an image counts as a document.
        folderDetail.attachments.forEach { attachment ->
            if (FileUtils.isImageFormat(attachment.format)) {
                images.add(attachment)
            }
            else {
                documents.add(attachment)
            }
        }
        documentAdapter?.notifyDataSetChanged()
        imageAdapter?.notifyDataSetChanged()

        // Runs after the notify calls because it reads the adapters' itemCount.
        updateEmptyState()

    }

    // Other view interface methods

    override fun finishWithResult() {
        // Report success to the calling activity
        setResult(RESULT_OK, Intent())
        finish()
    }

    /**
     * Refetches the folder the same way as onCreate; the result comes back through
     * showFolderDetail.
     */
    override fun reloadFolderDetail() {
        // Fetch folder detail
        presenter.fetchFolderDetail(folderId)
    }

    /**
     * Identical to reloadFolderDetail: another fetch for the same folderId.
     */
    override fun retryLoadFolder() {
        // Fetch folder detail
        presenter.fetchFolderDetail(folderId)
    }

    /**
     * Closes the dialog opened through showProgressDialog.
     */
    override fun hideProgress3() {
        CollectionUtils.hideProgressDialog()
    }

    // Methods below are Lifecycle methods

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The edit/delete menu is only inflated for managers; returning true still lets the menu
        // be displayed, just without those items.
        if (presenter.canManageFolder() && presenter.hasManagePermission()) {
            menuInflater.inflate(R.menu.menu_edit_delete, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.option_edit -> {
                // Edit is not handled here
                true
            }
            // Reuses the single dialog built in setupDeleteDialog.
            R.id.option_delete -> {
                deleteDialog?.show(supportFragmentManager, ConfirmDialog.TAG)
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Edit result: the new name and tags come back under the launch keys and replace the
        // fields, then the labels and the toolbar title are refreshed.
        if (requestCode == CREATE_FOLDER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            folderName = data?.getStringExtra(PARAM_FOLDER_NAME)
            folderTags = data?.getParcelableArrayListExtra(PARAM_FOLDER_TAGS)

            // Update folder name
            binding.tvFolderName.text = folderName

            // Tags text view
            val combinedTags = StringUtils.joinNames(folderTags)
            binding.tvTags.text = combinedTags

            // Null or empty tags hide both tag views; for example, a null list gives a size of 0
            // and both become GONE.
            if ((folderTags?.size ?: 0) < 1) {
                binding.tvTags.visibility = View.GONE
                binding.layoutTags.visibility = View.GONE
            }
            else {
                binding.tvTags.visibility = View.VISIBLE
                binding.layoutTags.visibility = View.VISIBLE
            }

            setupToolbar()
        } else if (requestCode == REQUEST_CODE_DOCUMENT_PICKER) {
            // Document result: only the first Uri is used, matching the single-file picker. It is
            // turned into a path by FileUtils.getPath and uploaded after showing step 1 of 2.
            val docPaths = data?.getParcelableArrayListExtra<Uri>(RESULT_PARAM_SELECTED_DOCS)
            if (resultCode == Activity.RESULT_OK && data != null && docPaths != null && docPaths.size > 0) {
                docPaths?.let {
                    val selectedDocs= data.getParcelableArrayListExtra<Uri>(RESULT_PARAM_SELECTED_DOCS)

                    showProgressDialog(getString(R.string.step_1_of_2), getString(R.string.uploading_file))
                    val fileUri = selectedDocs?.get(0).toString()
                    val filePath = FileUtils.getPath(this, fileUri)
                    uploadFile(File(filePath))
                }
            }

        } else if (requestCode == FILE_PICKER_REQUEST_CODE) {
            // Photo result, handled like the document branch but reading
            // RESULT_PARAM_SELECTED_PHOTOS.
            val docPaths = data?.getParcelableArrayListExtra<Uri>(RESULT_PARAM_SELECTED_PHOTOS)
            if (resultCode == Activity.RESULT_OK && data != null && docPaths != null && docPaths.size > 0) {
                docPaths?.let {
                    val selectedDocs= data.getParcelableArrayListExtra<Uri>(RESULT_PARAM_SELECTED_PHOTOS)

                    showProgressDialog(getString(R.string.step_1_of_2), getString(R.string.uploading_file))
                    val fileUri = selectedDocs?.get(0).toString()
                    val filePath = FileUtils.getPath(this, fileUri)
                    uploadFile(File(filePath))
                }
            }
        }
    }

    /**
     * Cancels the current upload and clears pending handler runnables. The presenter is detached
     * only if injection happened, because the early finish in onCreate skips it and reading an
     * unset lateinit would throw.
     */
    override fun onDestroy() {
        uploadTask?.cancel(true)
        if (::presenter.isInitialized) presenter.onDetach()
        handler?.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
