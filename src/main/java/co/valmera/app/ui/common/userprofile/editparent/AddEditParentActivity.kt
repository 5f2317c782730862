/*
 * Lets the user add a new parent for a student or edit an existing parent's name, mobile number
 * and email. onCreate inflates the layout, injects and attaches the presenter, reads ids and
 * prefilled values from intent extras, and picks edit or add mode. Organization details from the
 * presenter supply the mobile regex, country code and save type, which decide which fields are
 * shown, required and format-checked. The contacts icon opens a picker whose result fills the form
 * in onActivityResult. Save validates the form and calls presenter.updateParent or
 * presenter.addParent, and onParentSaveSuccess returns RESULT_OK and closes.
 */
package co.valmera.app.ui.common.userprofile.editparent

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.studentDetails.addparent.AddParentFromContactsActivity
import analytics.Analytics
import parentprofile.AddEditParentPresenter
import parentprofile.AddEditParentView
import jc.ViewUtils
import co.valmera.app.databinding.ActivityAddEditParentBinding
import utils.AppConstants.SaveUserInfoType
import utils.AppConstants.SignUpType
import utils.AppConstants.UserType2
import javax.inject.Inject

class AddEditParentActivity : BaseActivity(), AddEditParentView {

    /**
     * Part of AddEditParentView; reports RESULT_OK to the launching screen and then closes this
     * one.
     */
    override fun onParentSaveSuccess() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    companion object

    @Inject
    lateinit var presenter: AddEditParentPresenter<AddEditParentView>

    private lateinit var binding: ActivityAddEditParentBinding

    var isEditMode = false

    /**
     * Stays null when the organization has no mobile regex; it is passed as is to
     * ViewUtils.isValidMobile.
     */
    private var mobilePattern: Regex? = null
    /**
     * Both flags are set in onCreate from saveUserInfoType and control field visibility and the
     * empty-field checks on save.
     */
    private var mobileRequired = false
    private var emailRequired = false

    /**
     * Falls back to an empty string when organization details or their countryISO are null.
     */
    override fun getCountryIso(): String {
        return presenter.getOrganizationDetails()?.countryISO ?: ""
    }

    var studentId: Int? = -1
    var parentId: Int? = -1

    var userName: String? = ""
    var userNumber: String? = ""
    var userEmail: String? = ""
    var signUpType: Int = SignUpType.NO.value
    /**
     * Holds MOBILE until onCreate replaces it with the organization's setting, if organization
     * details exist.
     */
    var saveUserInfoType: Int = SaveUserInfoType.MOBILE.value

    private var countryIso = ""

    override fun setUserDetails(name: String, mobile: String) {
        binding.etName.setText(name)
        binding.etMobile.setText(mobile)
    }

    /**
     * Must run before any presenter use, because the lateinit presenter throws if it is read
     * before injection; onCreate calls this before it reads organization details.
     */
    fun initPresenter() {
        getAppComponent().inject(this)
        presenter.onAttach(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        //Result for Add from Contacts
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            if (intent != null && intent.hasExtra("name") && intent.hasExtra("number")) {
                val counryISO = "91"
                val name = intent.getStringExtra("name")
                // Keeps digits only, so "+91 98765-43210" becomes "919876543210".
                var number = intent.getStringExtra("number")?.replace("[^0-9]".toRegex(), "")?.trim()
                // Only a 12-digit number starting with "91" loses those two digits, so
                // "919876543210" becomes "9876543210"; a 10-digit number is kept as it is.
                if (number?.length ?: 0 > 10 && number?.startsWith(counryISO) == true && number.length == 12) {
                    number = number.substring(2)
                }
                if (null != name && null != number)
                    setUserDetails(name, number)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityAddEditParentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initPresenter()

        // Missing int extras fall back to -1, the same value the fields start with.
        studentId = intent.getIntExtra("EXTRA_STUDENT_ID", -1)
        parentId = intent.getIntExtra("EXTRA_PARENT_ID", -1)
        userName = intent.getStringExtra("EXTRA_USER_NAME")
        userNumber = intent.getStringExtra("EXTRA_USER_NUMBER")
        userEmail = intent.getStringExtra("EXTRA_USER_EMAIL")
        signUpType = intent.getIntExtra("SIGNED_UP_KEY", SignUpType.NO.value)

        val organizationDetails = presenter.getOrganizationDetails()
        mobilePattern = organizationDetails?.mobileRegex?.toRegex()
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (null != userName) binding.etName.setText(userName)
        if (null != userEmail) {
            binding.etEmail.setText(userEmail)
            // When the sign-up type is not editable, the email field is disabled and given the
            // disabled background.
            binding.etEmail.isEnabled = ViewUtils.isSignUpTypeEditable(signUpType)
            if (!ViewUtils.isSignUpTypeEditable(signUpType)) {
                binding.etEmail.setBackgroundResource(R.drawable.shape_rectangle_disabled)
            }
        }

        when {
            // Edit mode needs a non-empty number or email; a passed name alone still gives add
            // mode, which also shows the contacts picker.
            ViewUtils.isNotNullOrEmpty(userNumber) || ViewUtils.isNotNullOrEmpty(userEmail) -> {
                isEditMode = true
                supportActionBar?.setTitle(getString(R.string.edit_parent))
            }
            else -> {
                isEditMode = false
                supportActionBar?.setTitle(getString(R.string.add_parent))
                binding.etMobile.setBackgroundResource(R.drawable.shape_rectangle_gray_outline_r2)
                binding.etEmail.setBackgroundResource(R.drawable.shape_rectangle_gray_outline_r2)
                binding.ivContacts.visibility = View.VISIBLE
                binding.tvContactsHint.visibility = View.VISIBLE
            }
        }


        if (ViewUtils.isNotNullOrEmpty(userNumber)) {
            // Worked example with countryISO "91": "+91 98765 43210" becomes "919876543210", then
            // the prefix is cut to give "9876543210". If countryISO is missing, countryIso stays
            // empty, startsWith("") is true and substring(0) leaves the number unchanged.
            userNumber = userNumber?.replace("[^0-9]".toRegex(), "")?.trim()
            presenter.getOrganizationDetails()?.countryISO?.let { countryIso = it }
            if (userNumber?.startsWith(countryIso) == true) {
                userNumber = userNumber?.substring(countryIso.length)
            }
            binding.etMobile.setText(userNumber)
            binding.etMobile.isEnabled = ViewUtils.isSignUpTypeEditable(signUpType)
            if (ViewUtils.isSignUpTypeLocked(signUpType)) {
                binding.etMobile.setBackgroundResource(R.drawable.shape_rectangle_disabled)
            }
        }

        presenter.getOrganizationDetails()?.let {
            saveUserInfoType = it.saveUserInfoType
        }
        // BOTH requires both fields; for example, EMAIL hides the mobile layout and checks only
        // the email.
        mobileRequired = (saveUserInfoType == SaveUserInfoType.MOBILE.value
                || saveUserInfoType == SaveUserInfoType.BOTH.value)

        emailRequired = (saveUserInfoType == SaveUserInfoType.EMAIL.value
                || saveUserInfoType == SaveUserInfoType.BOTH.value)

        binding.mobileLayout.setVisibility(ViewUtils.toVisibility(mobileRequired))
        binding.emailLayout.setVisibility(ViewUtils.toVisibility(emailRequired))


        binding.ivContacts.setOnClickListener {
            // pick a parent from the contacts list; handled in onActivityResult
            startActivityForResult(AddParentFromContactsActivity.newIntent(this, true), 101)
        }
        // Checks run in order: empty name, empty required mobile, empty required email, name
        // shorter than 3 characters, then the format checks. The first failure shows a snackbar
        // and nothing is saved.
        binding.btnSave.setOnClickListener {
            hideKeyboard()
            when {
                binding.etName.text.isNullOrEmpty() -> {
                    showSnackbar(getString(R.string.name_cant_be_empty))
                }
                TextUtils.isEmpty(binding.etMobile.text) && mobileRequired -> {
                    showSnackbar(getString(R.string.mobile_no_cant_be_empty))
                }
                TextUtils.isEmpty(binding.etEmail.text) && emailRequired -> {
                    showSnackbar(getString(R.string.email_id_cant_be_empty))
                }
                // The text is non-empty here because the first branch already caught null or empty
                // names.
                binding.etName.text!!.length < 3 -> {
                    showSnackbar(getString(R.string.name_should_be_at_least_3_char))
                }
                else -> {
                    // Format checks apply only to the fields the save type requires; returning
                    // from the listener skips the save.
                    if (saveUserInfoType == SaveUserInfoType.MOBILE.value || saveUserInfoType == SaveUserInfoType.BOTH.value)
                        if (!ViewUtils.isValidMobile(binding.etMobile.text.toString(),mobilePattern)) {
                            showSnackbar(getString(R.string.invalid_mobile_info))
                            return@setOnClickListener
                        }
                    if (saveUserInfoType == SaveUserInfoType.EMAIL.value || saveUserInfoType == SaveUserInfoType.BOTH.value)
                        if (!ViewUtils.isValidEmail(binding.etEmail.text.toString())) {
                            showSnackbar(getString(R.string.invalid_error_info))
                            return@setOnClickListener
                        }

                    // Edit sends parentId and add sends studentId, each falling back to -1 when
                    // null; the text of a hidden field is still sent as it stands.
                    if (isEditMode) {
                        Analytics.trackEvent("Profile_Parent Edit Save",HashMap<String, String>(),this)
                        presenter.updateParent(binding.etName.text.toString(), binding.etMobile.text.toString(), binding.etEmail.text.toString(), parentId ?: -1, UserType2.PARENT.value)
                    } else {
                        Analytics.trackEvent("Profile_Parent Add Save",HashMap<String, String>(),this)
                        presenter.addParent(binding.etName.text.toString(), binding.etMobile.text.toString(), binding.etEmail.text.toString(), studentId ?: -1)
                    }

                }

            }
        }
        binding.ivBack.setOnClickListener { onBackPressed() }
    }

    /**
     * Makes the toolbar up arrow behave like the back button; other items go to the default
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed();
                return true
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
