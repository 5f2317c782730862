/*
 * Lets the user edit one profile section received through the intent, validate it and save it.
 * onCreate reads the section's InfoAdapterModel, injects the presenter, builds the list adapter
 * and picker, and records the original email or bank values. Adapter and picker callbacks write
 * each edit back into sectionModel.subSections. The Save menu validates those items. A changed
 * email or a bank update first goes through presenter.verifyEmail and the OTP or terms bottom
 * sheets, and only then does UploadFilesTask run. onSaveComplete returns the updated section to
 * the caller as the activity result.
 */
package co.valmera.app.ui.common.edituserprofile

import android.Manifest
import android.annotation.SuppressLint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.webkit.URLUtil
import android.widget.Toast

import co.valmera.app.R
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.editProfile.VerifyEmailResponseModel
import co.valmera.app.data.model.studentprofile.info.InfoAdapterModel
import co.valmera.app.data.model.studentprofile.info.InfoItemModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.picker.PickerUtil

import editprofile.EditUserProfileMvpPresenter
import editprofile.EditUserProfileView
import editprofile.InfoItemAdapter
import editprofile.ProfileActionListener
import editprofile.UploadFilesTask

import extensions.isFalse
import extensions.isGreaterThan
import extensions.isNotNullAndNotEmpty
import extensions.isTrue
import extensions.orFalse
import extensions.visibleOrGone

import bottomsheet.OtpVerifyBottomSheet
import bottomsheet.TermsConditionBottomSheet

import co.valmera.app.databinding.ActivityEditUserProfileBinding

import decoration.SpaceItemDecoration

import dialogs.AlertDialog2
import dialogs.EmailUpdateDialog

import utils.AppConstants
import utils.DrawableUtils
import mj.FileUtils
import utils.ImageLoader
import mj.MediaSaver
import utils.StringUtils

import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader

import analytics.Analytics

import java.io.File
import java.util.regex.Pattern

import javax.inject.Inject

class EditUserProfile : BaseActivity(), EditUserProfileView, ProfileActionListener {

    /**
     * Request codes and extra keys shared with calling screens. The getters expose the private
     * values. paramsDataKey1 is used both as the intent extra name and as the key of the
     * parcelable inside that extra's bundle.
     */
    companion object{
        const val STORAGE_PERMISSION_REQUEST = 2345
        private const val EDIT_REQUEST_CODE = 2346
        private val userIdKey = "USER_ID"
        private val paramsDataKey = "PARAMS_DATA"
        private val positionKey = "PARAMS_POSITION"
        val editRequestCode: Int
            get() = EDIT_REQUEST_CODE

        val userIdKey1: String
            get() = userIdKey

        val paramsDataKey1: String
            get() = paramsDataKey

        val positionKey1: String
            get() = positionKey
    }

    /**
     * Assigned in onCreate before anything else touches the views, so later calls to binding?.
     * find it set.
     */
    private var binding: ActivityEditUserProfileBinding ?= null

    @Inject
    lateinit var presenter : EditUserProfileMvpPresenter<EditUserProfileView>

    /**
     * The section being edited. Its subSections list is the one working copy: adapter callbacks,
     * pickers and validation all change it in place, and onSaveComplete sends it back to the
     * caller.
     */
    private var sectionModel : InfoAdapterModel ?= null
    private lateinit var infoItemAdapter : InfoItemAdapter
    private lateinit var pickerUtil: PickerUtil
    /**
     * Row index recorded when a picker is opened and read when the picked file comes back. While
     * it is null, a picked file is ignored.
     */
    private var pendingPosition: Int? = null
    /**
     * Set only in onCreate when the section name matches "Bank Details" (ignoring case). It
     * selects the save path, the updateType string sent to the OTP sheet, and the success message.
     */
    private var isBankUpdate = false
    private val updateType: String
        get() = if (isBankUpdate) "bank_update" else "basic_update"
    /**
     * Five capital letters, four digits, one capital letter. For example "ABCDE1234F" matches and
     * "ABCD1234F" does not.
     */
    private val panPattern = Regex("[A-Z]{5}[0-9]{4}[A-Z]")
    /**
     * Email as it was when the screen opened. The save check compares it case-insensitively with
     * the edited value to detect a change.
     */
    var originalEmail: String? = ""
    /**
     * Latest key from onPaymentMethodSelected. onItemValueChanged copies it onto the "bank_name"
     * item.
     */
    private var selectedPaymentKey: String = ""
    /**
     * Email that sendEmailVerificationOtp is verifying, kept so resendEmailOtp can ask the
     * presenter again for the same address.
     */
    private var pendingEmail: String? = ""
    /**
     * Bank field values captured at open time, keyed by sub-item key. isBankDetailsUnchanged
     * compares them with editedValues.
     */
    private val originalBankDetails = hashMapOf<String, String>()
    /**
     * Snapshot of the editable items' current values, keyed by item key. It is filled by
     * collectEditedValues and passed to the OTP sheet.
     */
    private val editedValues = hashMapOf<String, String>()
    /**
     * Mobile number handed to the OTP sheet in sendEmailVerificationOtp. It stays "" when onCreate
     * returns early for international organizations.
     */
    private var mobilePrefix: String? = ""

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditUserProfileBinding.inflate(layoutInflater)
        setContentView(binding?.root)

        setSupportActionBar(binding?.toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // A missing extra or parcelable leaves sectionModel null. Every later access is null-safe,
        // so the screen then has no rows.
        sectionModel = intent.getBundleExtra(paramsDataKey1)?.getParcelable(paramsDataKey1)
        binding?.title?.text = String.format(getString(R.string.edit_section_name), sectionModel?.sectionNameToShow)

        // Must run before any presenter call, because the organization check below already uses
        // the injected presenter.
        attachPresenter()
        binding?.recyclerViewSubsections?.addItemDecoration(SpaceItemDecoration(resources.getDimension(R.dimen.ayp_16dp)
                .toInt(), 1))
        setupInfoList()

        // maxCount is 1 and only the first returned Uri is forwarded, so each pick fills exactly
        // one row.
        pickerUtil = PickerUtil(
            activity = this,
            maxCount = 1,
            callback = this,
            onPhotosPicked = { uris -> onPhotoPicked(uris.firstOrNull()) },
            onDocumentsPicked = { uris -> onDocumentPicked(uris.firstOrNull()) }
        )

        // International organizations skip the email / bank bookkeeping below
        if (presenter.getOrganizationDetails()?.isInternational.isTrue()) return

        // Section names are matched ignoring case. Any other section records neither original
        // emails nor bank values, and isBankUpdate stays false.
        when {
            sectionModel?.sectionName.equals("Basic Information", true) -> {
                sectionModel?.subSections?.forEach {
                    if (it.key.equals(AppConstants.InfoKey.EMAIL.value, true) && it.value.isNotNullAndNotEmpty()) {
                        originalEmail = it.value
                    }
                }
            }
            sectionModel?.sectionName.equals("Bank Details", true) -> {
                isBankUpdate = true
                sectionModel?.subSections?.forEach {
                    if (it.key.isNotNullAndNotEmpty())
                        originalBankDetails[it.key.orEmpty()] = it.value.orEmpty()
                }
            }
        }

        // When the number's length passes isGreaterThan(12), characters 0 to 2 are removed. For
        // example, a 13-character number keeps its last 10 characters. Any exception is printed,
        // and mobilePrefix keeps its previous value.
        try{
            // Long mobile numbers have their first three characters stripped
            mobilePrefix = if(presenter.getMobileNumber()?.length.isGreaterThan(12)){
                presenter.getMobileNumber()?.removeRange(0,3)
            }else{
                presenter.getMobileNumber()
            }
        }catch (ex:Exception){
            ex.printStackTrace()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu) : Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        // The single menu item is relabelled as Save. onOptionsItemSelected handles it through
        // R.id.option_1.
        menu.findItem(R.id.option_1).title = getString(R.string.save)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            this.finish()
            return true
        } else if (item.itemId == R.id.option_1) {
            var hasErrors = false

            // Bank regex checks below read editedValues, not the items themselves, so the snapshot
            // has to be taken before the loop.
            if (isBankUpdate) {
                collectEditedValues()
            }

            // Only editable items are validated. Read-only rows are never checked, even when they
            // are marked mandatory.
            val mandatoryItems = sectionModel?.subSections?.filter { it.isValueEditable.isTrue() }
            for (infoItemModel in mandatoryItems.orEmpty()) {
                // An empty reason-of-change item takes its text from the adapter before the
                // emptiness check, so a reason typed there satisfies a mandatory rule.
                if (infoItemModel.key.equals("reason_of_change", true)) {
                    if (infoItemModel.value.isNullOrEmpty()) {
                        infoItemModel.value = infoItemAdapter.getReasonOfChange()
                    }
                }
                // A blank mandatory item aborts the save at once with a toast. A blank optional
                // item skips every format check.
                if (TextUtils.isEmpty(infoItemModel.value?.trim())) {
                    if (infoItemModel.isMandatory.isTrue()) {
                        showToast(String.format(getString(R.string.sub_section_name_mandatory), infoItemModel.subSectionName))
                        return true
                    }
                } else {
                    when {
                        infoItemModel.type == AppConstants.InfoType.TEXT.value -> {
                            // Aadhar must be all digits and exactly 12 characters long. A
                            // non-digit value reports the digit error and never reaches the length
                            // check.
                            if (infoItemModel.key.equals(AppConstants.InfoKey.AADHAR_NUMBER.value, true)) {
                                if (!TextUtils.isDigitsOnly(infoItemModel.value)) {
                                    hasErrors = true
                                    showToast(String.format(getString(R.string.sub_section_name_should_contain_digit), infoItemModel.subSectionName))
                                } else if (infoItemModel.value?.length != 12) {
                                    hasErrors = true
                                    showToast(String.format(getString(R.string.sub_section_name_should_valid_length), infoItemModel.subSectionName))
                                }
                            }
                            if (infoItemModel.key.equals(AppConstants.InfoKey.PAN_NUMBER.value, true)) {
                                if (infoItemModel.value?.length != 10 || !panPattern.matches(infoItemModel.value.toString())) {
                                    hasErrors = true
                                    showToast(String.format(getString(R.string.sub_section_name_should_valid), infoItemModel.subSectionName))
                                }
                            }

                            // A changed, valid email still sets hasErrors. This stops the save
                            // here and starts the OTP flow instead. The save continues through
                            // proceedWithSave when onProfileUpdated is called. Nothing happens
                            // when originalEmail was never recorded.
                            if (presenter.getOrganizationDetails()?.isInternational.isFalse() && infoItemModel.key.equals("email", true)) {
                                if (originalEmail.isNotNullAndNotEmpty() && !originalEmail.equals(infoItemModel.value, true)) {
                                    hasErrors = true
                                    if(!StringUtils.isValidEmail(infoItemModel.value)){
                                        showToast(String.format(getString(R.string.sub_section_name_should_valid_email), infoItemModel.value))
                                    }else{
                                        sendEmailVerificationOtp(infoItemModel.value)
                                    }
                                }
                            }
                            // The pattern comes from the item's own regularExpression. When that
                            // is empty, no check is made.
                            if (presenter.getOrganizationDetails()?.isInternational.isFalse() && infoItemModel.key.equals("beneficiary_name", true)) {
                                if (infoItemModel.regularExpression.isNotNullAndNotEmpty()) {
                                    val pattern: Pattern = Pattern.compile(infoItemModel.regularExpression.orEmpty())
                                    if (!pattern.matcher(editedValues["beneficiary_name"].toString()).matches()) {
                                        hasErrors = true
                                        showToast(getString(R.string.invalid_text, infoItemModel.subSectionName))
                                    }
                                }
                            }
                            if (presenter.getOrganizationDetails()?.isInternational.isFalse() && infoItemModel.key.equals("ifsc_Code", true)) {
                                if (infoItemModel.regularExpression.isNotNullAndNotEmpty()) {
                                    val pattern: Pattern = Pattern.compile(infoItemModel.regularExpression.orEmpty())
                                    if (!pattern.matcher(editedValues["ifsc_Code"].toString()).matches()) {
                                        hasErrors = true
                                        showToast(getString(R.string.invalid_text, infoItemModel.subSectionName))
                                    }
                                }
                            }
                        }
                        // Items typed as EMAIL are checked on every save, unlike the "email" key
                        // branch above, which only runs for non-international organizations.
                        infoItemModel.type == AppConstants.InfoType.EMAIL.value -> {
                            if(!StringUtils.isValidEmail(infoItemModel.value)){
                                hasErrors = true
                                showToast(String.format(getString(R.string.sub_section_name_should_valid_email), infoItemModel.subSectionName))
                            }
                        }
                        infoItemModel.type == AppConstants.InfoType.NUMBER.value -> {
                            if (presenter.getOrganizationDetails()?.isInternational.isFalse() && infoItemModel.key.equals("account_number", true)) {
                                if (infoItemModel.regularExpression.isNotNullAndNotEmpty()) {
                                    val pattern: Pattern = Pattern.compile(infoItemModel.regularExpression.orEmpty())
                                    if (!pattern.matcher(editedValues["account_number"].toString()).matches()) {
                                        hasErrors = true
                                        showToast(getString(R.string.invalid_text, infoItemModel.subSectionName))
                                    }
                                }
                            }
                        }
                        // The rule for what counts as valid is left to
                        // StringUtils.isValidPercentage.
                        infoItemModel.type == AppConstants.InfoType.PERCENT.value -> {
                            if (!StringUtils.isValidPercentage(infoItemModel.value)) {
                                hasErrors = true
                                showToast(String.format(getString(R.string.sub_section_name_should_percentage), infoItemModel.subSectionName))
                            }
                        }
                        infoItemModel.type == AppConstants.InfoType.MOBILE.value -> {
                            if(infoItemModel.value.toString().trim().isEmpty()) {
                                hasErrors = true
                                showToast(String.format(getString(R.string.sub_section_name_should_valid_mobile), infoItemModel.subSectionName))
                            }
                        }
                        // URLUtil.isValidUrl checks the trimmed value's form only. It does not
                        // fetch the link.
                        infoItemModel.type == AppConstants.InfoType.URL_LINK.value -> {
                            if(!URLUtil.isValidUrl(infoItemModel.value.toString().trim())) {
                                hasErrors = true
                                showToast(getString(R.string.please_check_your_links_are_correct, infoItemModel.subSectionName))
                            }
                        }
                    }
                }
                // Checked after each item, so validation stops at the first item that produced an
                // error. Items after it are not checked.
                if (hasErrors)
                    return true
            }

            // Reached only when no item failed. proceedWithSave then picks the bank or the basic
            // save path.
            proceedWithSave()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupInfoList() {
        // The banner is shown only when the section has a descriptionEmblem. Its colours fall back
        // to the given resources when the emblem's colours are not usable.
        binding?.description?.visibility = (sectionModel?.descriptionEmblem != null).visibleOrGone()
        sectionModel?.descriptionEmblem?.also{
            binding?.description?.text = it.text
            ImageLoader.setTextColor(
                binding?.description!!, it.textColor,
                ImageLoader.getColor(this, R.color.gray66)
            )
            ImageLoader.setBackgroundTint(
                DrawableUtils.getDrawable(R.drawable.rounded_corner_warning_bg,this),
                binding?.description, it.backgroundColor,
                ImageLoader.getColor(this, R.color.color_warning_message_bg)
            )
        }

        // infoItemAdapter is created only when subSections is non-null. The methods that call
        // notifyItemChanged on it rely on that having happened.
        sectionModel?.subSections?.let { subSection ->
            infoItemAdapter = InfoItemAdapter(subSection, this, this)
            binding?.recyclerViewSubsections?.run {
                adapter = infoItemAdapter
                // The cache size equals the row count, so rows scrolled off screen can be
                // reattached from the cache without being rebound.
                setItemViewCacheSize(subSection.size)
            }
        }
    }

    /**
     * Storing the position before launching lets onPhotoPicked know which row the result belongs
     * to.
     */
    override fun openPhotoPicker(position: Int) {
        this.pendingPosition = position
        pickerUtil.launchPicker("photo", false)
    }

    override fun openDocumentPicker(position: Int) {
        this.pendingPosition = position
        pickerUtil.launchPicker("document", false)
    }

    /**
     * Writes the resolved local path into the pending row and flags it for upload. The row is then
     * redrawn so the adapter shows the chosen file.
     */
    private fun onDocumentPicked(uri: Uri?) {
        if (uri.toString().isEmpty()) {
            showToast(getString(R.string.no_document_selected))
            return
        }
        pendingPosition?.let { position ->
            sectionModel?.subSections?.get(position)?.apply {
                value = FileUtils.getPath(this@EditUserProfile, uri.toString())
                uploadFile = true
                sectionModel?.subSections?.set(position, this)
            }
            infoItemAdapter.notifyItemChanged(position)
            showSnackbar(getString(R.string.file_selected_successfully))
        }
    }

    /**
     * Same as onDocumentPicked, except that an empty Uri returns silently with no toast.
     */
    private fun onPhotoPicked(uri: Uri?) {
        if(uri.toString().isEmpty()) {
            return
        }
        pendingPosition?.let { position ->
            sectionModel?.subSections?.get(position)?.apply {
                value = FileUtils.getPath(this@EditUserProfile, uri.toString())
                uploadFile = true
                sectionModel?.subSections?.set(position, this)
            }
            infoItemAdapter.notifyItemChanged(position)
            showSnackbar(getString(R.string.file_selected_successfully))
        }
    }

    /**
     * paymentMethodKey is set on every item. Only a "bank_name" item (case-sensitive match) gets
     * the selected key once one exists; every other item, and "bank_name" before any selection,
     * gets "". The item then replaces the entry at position.
     */
    override fun onItemValueChanged(position: Int, item: InfoItemModel, notifyItem: Boolean) {
        val list = when {
            selectedPaymentKey.isNotNullAndNotEmpty() && item.key.equals("bank_name") -> selectedPaymentKey
            else -> ""
        }
        item.paymentMethodKey = list
        sectionModel?.subSections?.set(position, item)
        if(notifyItem) {
            infoItemAdapter.notifyItemChanged(position)
        }
    }

    /**
     * On Android Q and later the document opens without asking for storage permission. Below that,
     * a missing permission only starts the request, and the file is not opened in this call.
     */
    override fun onFileUploadRequested(item: InfoItemModel) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            openDocument(item)
        } else if (isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            openDocument(item)
        } else {
            requestPermissionsLegacy(
                STORAGE_PERMISSION_REQUEST,
                *presenter.getPermissionRequests(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            )
        }
    }

    /**
     * Opens a local file directly if the value is an existing path. Otherwise the value is treated
     * as a remote URL and the file is downloaded into the download directory or, if already there,
     * opened from it.
     */
    private fun openDocument(model: InfoItemModel) {
        model.value?.let {
            if(it.isNotEmpty()){
                val cacheFile = File(model.value.toString())
                if(cacheFile.exists()){
                    FileUtils.openFile(this,cacheFile)
                }else{
                    val downloadFolder = MediaSaver.getDownloadDirectory(this)
                    val fileUrl = model.value.toString()
                    // The filename is everything after the first "/". For example,
                    // "uploads/report.pdf" gives "report.pdf". With no slash, indexOf returns -1,
                    // the start becomes 0, and the whole value is used.
                    val startRange = fileUrl.indexOf("/").plus(1)
                    val filename = fileUrl.substring(startRange)
                    val f = MediaSaver.getDownloadedFile(this, filename)
                    // Only a known but missing local copy triggers a download
                    if(f != null && !f.exists()){
                        showProgressDialog()
                        downloadFolder?.let {
                            PRDownloader.download(model.value.toString(), it, filename)
                                .build()
                                .start(object : OnDownloadListener {
                                    override fun onDownloadComplete() {
                                        dismissProgressDialog()
                                        MediaSaver.getDownloadedFile(this@EditUserProfile, filename)?.let {
                                            FileUtils.openFile(this@EditUserProfile,it)
                                        }
                                    }
                                    override fun onError(error: Error) {
                                        dismissProgressDialog()
                                        Toast.makeText(this@EditUserProfile,getString(R.string.error_while_downloading_file),Toast.LENGTH_SHORT).show()
                                    }
                                })
                        }
                    }else if (f != null){
                        FileUtils.openFile(this,f)
                    }
                }
            }
        }
    }

    /**
     * Clears the row's value and upload flag, so the upload task no longer sees a file for it.
     */
    override fun onFileRemoved(position : Int) {
        sectionModel?.subSections?.get(position)?.apply {
            value = ""
            this.uploadFile = false
            sectionModel?.subSections?.set(position,this)
            infoItemAdapter.notifyItemChanged(position)
        }
    }

    /**
     * Injection fills presenter, then onAttach links it to this view so its callbacks reach the
     * methods below.
     */
    private fun attachPresenter(){
        getAppComponent().inject(this)
        presenter.onAttach(this)
    }

    override fun onPaymentMethodSelected(selectedPaymentGatewayKey: String) {
        this.selectedPaymentKey = selectedPaymentGatewayKey
    }

    /**
     * Bank save path. If a non-international bank edit includes new_email_id, that email is
     * validated, rejected when it equals the registered email (ignoring case), and otherwise sent
     * to verifyEmail. The result returns in onEmailVerified. Without it, the user confirms in a
     * dialog and the upload starts.
     */
    private fun saveBankDetails() {
        if (presenter.getOrganizationDetails()?.isInternational.isFalse()
            && editedValues.containsKey("new_email_id")
        ) {
            if(!StringUtils.isValidEmail(editedValues["new_email_id"])) {
                showToast(getString(R.string.sub_section_name_should_valid_email, editedValues["new_email_id"]))
            }else if(presenter.getEmail().equals(editedValues["new_email_id"]?.trim(), true)){
                showToast(getString(R.string.email_id_already_registered))
            } else {
                presenter.verifyEmail(editedValues["new_email_id"])
            }
        } else {
            AlertDialog2(
                this, 3, R.drawable.ic_error_new,
                getString(R.string.confirm_bank_account_details),
                getString(R.string.please_cross_check_bank_account_details_added),
                getString(R.string.confirm_caps),
                object : AlertDialog2.ConfirmDialogListener {
                    override fun onConfirm(dialogId: Int) {
                        showProgressDialog()
                        Analytics.trackEvent("bank_details_save_click", hashMapOf(), this@EditUserProfile)
                        startUploadTask()
                    }

                    override fun onCancel(dialogId: Int) {
                    }
                }, true, getString(R.string.cancel_caps), true
            ).show()
        }
    }

    /**
     * Returns without starting anything if subSections is null. The user id defaults to -1 when
     * the extra is absent.
     */
    private fun startUploadTask() {
        UploadFilesTask(sectionModel?.subSections ?: return, presenter, intent.getIntExtra(userIdKey1, -1)).execute()
    }

    /**
     * Passes the new email, updateType and the full editedValues snapshot, so the sheet can submit
     * the bank changes together with the email change.
     */
    override fun showOtpVerification() {
        OtpVerifyBottomSheet(vmFactory, editedValues["new_email_id"], this, updateType,
            null, editedValues).show(supportFragmentManager, "OtpVerifyBottomSheet")
    }

    /**
     * After OTP success, a bank update finishes with RESULT_OK at once, while a basic update
     * continues to the normal upload through proceedWithSave.
     */
    override fun onProfileUpdated() {
        val message = if (isBankUpdate) {
            getString(R.string.bank_and_email_success)
        } else {
            getString(R.string.email_address_updated_successfully)
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        if (isBankUpdate) {
            Analytics.trackEvent("bank_details_save_click", hashMapOf(), this)
            setResult(RESULT_OK,intent)
            finish()
        } else {
            proceedWithSave()
        }
    }

    /**
     * Uses pendingEmail, which only sendEmailVerificationOtp sets.
     */
    override fun resendEmailOtp() {
        presenter.verifyEmail(pendingEmail)
    }

    /**
     * Single entry point for saving. It is called after validation and again from onProfileUpdated
     * once OTP verification succeeds.
     */
    private fun proceedWithSave() {
        if (isBankUpdate) {
            saveBankDetails()
        } else {
            showProgressDialog()
            startUploadTask()
        }
    }

    /**
     * If the response reports that the email exists, only its message is shown. Otherwise a bank
     * update needs isBankDetailsUnchanged to be true before the terms dialog appears, and a basic
     * update asks the user to confirm the email change.
     */
    override fun onEmailVerified(email: String?,verifyEmailResponseModel: VerifyEmailResponseModel) {
        if(verifyEmailResponseModel.data?.exists.isTrue()) {
            showToast(verifyEmailResponseModel.message)
        } else if(isBankUpdate){
            if (isBankDetailsUnchanged()) {
                showTermsDialog()
            } else {
                showToast(getString(R.string.invalid_account_details))
            }
        } else {
            showEmailChangeDialog(email)
        }
    }

    /**
     * Confirming opens the OTP sheet for the new email with the current updateType. Cancelling
     * leaves the edit unsaved.
     */
    private fun showEmailChangeDialog(newEmail: String?) {
        val dialog = EmailUpdateDialog(
            this,
            1,
            R.drawable.icon_verified_user,
            getString(R.string.update_email_address),
            getString(R.string.change_email_address, newEmail),
            getString(R.string.yes_update),
            object : EmailUpdateDialog.EmailUpdateDialogListener {
                override fun onConfirm(dialogId: Int) {
                    OtpVerifyBottomSheet(
                        vmFactory,
                        newEmail,
                        this@EditUserProfile,
                        updateType
                    ).show(supportFragmentManager, "OtpVerifyBottomSheet")
                }
                override fun onCancel(dialogId: Int) {}
            },
            true,
            getString(R.string.no_cancel),
            true,
            getString(R.string.email_will_be_used_across_all_account_info_msg)
        )

        // Not cancellable, so the user has to choose one of its buttons. The isShowing check keeps
        // show from being called twice on this instance.
        dialog.setCancelable(false)
        if (!dialog.isShowing) dialog.show()
    }

    /**
     * Confirming leads to the terms bottom sheet. What happens after that is handled by the sheet.
     */
    private fun showTermsDialog() {
        val dialog = AlertDialog2(
            this, 1, R.drawable.icon_verified_user,
            "",
            getString(R.string.update_bank_details_msg),
            getString(R.string.yes_update), object : AlertDialog2.ConfirmDialogListener {
                override fun onConfirm(dialogId: Int) {
                    TermsConditionBottomSheet(
                        vmFactory, this@EditUserProfile
                    ).show(supportFragmentManager, "TermsConditionBottomSheet")
                }
                override fun onCancel(dialogId: Int) {
                }
            }, true, getString(R.string.no_cancel)
        )
        dialog.setCancelable(false)
        if (!dialog.isShowing) dialog.show()
    }

    /**
     * Writes the edited section back under the same key layout the screen was opened with, so the
     * caller can read the updated section from the result intent.
     */
    override fun onSaveComplete(baseResponseModel: BaseResponseModel) {
        val bundle = Bundle()
        bundle.putParcelable(EditUserProfile.paramsDataKey1, sectionModel)
        intent.putExtra(EditUserProfile.paramsDataKey1, bundle)
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Returns true when at least one of the three bank fields equals its original value, ignoring
     * case. A field with no original value counts as false through orFalse. For example, a
     * matching account_number alone gives true.
     */
    private fun isBankDetailsUnchanged(): Boolean {
        return originalBankDetails["beneficiary_name"]?.equals(editedValues["beneficiary_name"], true).orFalse() ||
                originalBankDetails["ifsc_Code"]?.equals(editedValues["ifsc_Code"], true).orFalse() ||
                originalBankDetails["account_number"]?.equals(editedValues["account_number"], true).orFalse()
    }

    /**
     * Rebuilds editedValues from the editable items on each save tap. Keys from earlier taps stay
     * in the map unless they are overwritten.
     */
    private fun collectEditedValues() {
        val fields = sectionModel?.subSections?.filter { it.isValueEditable.isTrue() }

        fields?.forEach{
            // Items without a key are skipped. A null value is stored as "".
            val key = it.key ?: return@forEach
            editedValues[key] = it.value ?: ""
        }
    }

    /**
     * The email is only remembered here. The sheet is opened with a null email and the
     * mobilePrefix computed in onCreate.
     */
    fun sendEmailVerificationOtp(infoItemModel: String?) {
        pendingEmail = infoItemModel
        // An empty or missing mobile number stops the flow with a prompt to enter one.
        if(!presenter.getMobileNumber().isNotNullAndNotEmpty()) {
            showToast(getString(R.string.enter_your_mobile_number))
        } else {
            OtpVerifyBottomSheet(
                vmFactory,
                null,
                this@EditUserProfile,
                updateType,
                mobilePrefix
            ).show(supportFragmentManager, "OtpVerifyBottomSheet")
        }
    }
}
