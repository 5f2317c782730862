/*
 * Collects the details a new account still needs (a name, plus an email or a mobile number
 * depending on the login type) after an earlier step has supplied the other identifier, validates
 * them and passes them to SignUpViewModel.signUp. onCreate copies every intent extra into fields,
 * then runs setupViewModel before setupViews, because the views call viewModel for settings and
 * validation. Three TextWatchers refresh the error labels and the continue button on every edit.
 * The continue button either submits at once or first opens LoginBottomSheetActivity for
 * verification, whose result (request code 1354) comes back through onActivityResult and submits
 * with an OTP token and session id. The view model's LiveData then drives the progress bar, the
 * button state and navigation to a home screen.
 */
package co.valmera.app.ui.common.signup

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.Html
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.signups.CountryResponse
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.loginV2.LoginBottomSheetActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.splash.KSplashActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.ui.tutor.home.HomeActivity
import com.truecaller.android.sdk.TrueProfile
import analytics.Analytics
import b8.EventTracker
import d9.ResourceStatus
import g8.EventType
import config.AppConfig
import jc.ViewUtils
import co.valmera.app.databinding.ActivitySignupV2Binding
import utils.AppConstants.SignUpSource
import utils.AppConstants.UserType2.PARENT
import utils.AppConstants.UserType2.STUDENT
import utils.AppConstants.YesNo.NO
import utils.AppConstants.YesNo.YES
import mj.DeeplinkHandler
import ub.SignUpAction
import ub.SignUpViewModel
import vb.CountryPickerDialog
import java.util.Locale

/**
 * Implements CountryPickerListener so the picker dialog opened from the country code label can
 * report the chosen country back through onCountrySelected.
 */
class SignUpActivityV2 : BaseActivity(), CountryPickerDialog.CountryPickerListener {

    /**
     * Filled from the required "param_country_code" extra and used only by findSelectedCountry;
     * the local countryCode values in submitSignUp and setupViews shadow it.
     */
    private var countryCode = ""

    /**
     * Holds the output of buildCountryList, so it includes header rows; stays null when the intent
     * has no "param_country" list.
     */
    private var countryList: ArrayList<CountryResponse>? = null
    private lateinit var binding: ActivitySignupV2Binding
    private var userDetails: UserBaseModel? = null
    private var isMobileVerificationRequired = NO.value
    private var isRetryViaCallEnabled = NO.value
    /**
     * True means submission skips the verification sheet. onCreate sets it for loginType 0, and
     * onCountrySelected clears it again.
     */
    private var isCountryUserSelected: Boolean = false
    /**
     * 0 means mobileOrEmail holds a mobile number and the form asks for an email; 1 means it holds
     * an email and the form asks for a mobile (see submitSignUp).
     */
    private var loginType = 0
    private var mobileOrEmail: String? = null
    /**
     * otpToken and sessionId are set from the intent only when both extras are present, or later
     * from the verification sheet's result.
     */
    private var otpToken = ""
    private var sessionId = 0L
    private lateinit var viewModel : SignUpViewModel
    private var selectedCountry: CountryResponse? = null
    private var trueProfile: TrueProfile? = null
    /**
     * Decides in onBackPressed whether back restarts at the splash screen or returns a result to
     * the caller.
     */
    private var startedByGuest = NO.value
    private var whatsappId: String? = null
    /**
     * Makes the "name set by your tutor" snackbar appear at most once per activity instance.
     */
    private var nameSetByTutorShown = false
    /**
     * isMobileEnabled and isEmailEnabled are cleared by signUpInfoType in setupViews; they decide
     * whether the secondary field is required by updateSubmitButton and the click handler.
     */
    private var isMobileEnabled = true
    private var isEmailEnabled = true

    companion object

    // Inserts a header entry with the first letter before each group of countries
    private fun buildCountryList(list: ArrayList<CountryResponse>?): ArrayList<CountryResponse> {
        // A null input returns this list empty. Grouping compares each item only with the one
        // before it, so the input must already be sorted by name for each letter to get a single
        // header. Example: Albania, Algeria, Brazil gives [A header, Albania, Algeria, B header,
        // Brazil].
        val cuntryList = ArrayList<CountryResponse>()
        list?.let {
            it.forEachIndexed { index, item ->
                if (index == 0) {
                    run {
                        val headerObj = CountryResponse()
                        // countryname!! and [0] throw if a name is null or empty.
                        headerObj.countryname = item.countryname!![0].toString().uppercase(Locale.getDefault())
                        headerObj.isHeader = true
                        cuntryList.add(headerObj)
                        cuntryList.add(item)
                    }
                } else {
                    run {
                        val previousItem: CountryResponse = it[index - 1]
                        // First letters are compared in lower case, so "angola" and "Algeria"
                        // share one header, while the header text itself is upper case.
                        if (item.countryname!![0].toString().lowercase(Locale.getDefault()) == previousItem.countryname!![0].toString().lowercase(Locale.getDefault())) {
                            cuntryList.add(item)
                        } else {
                            val headerObj = CountryResponse()
                            headerObj.countryname = item.countryname!![0].toString().uppercase(Locale.getDefault())
                            headerObj.isHeader = true
                            cuntryList.add(headerObj)
                            cuntryList.add(item)
                        }
                    }
                }
            }
        }
        return cuntryList
    }

    /**
     * Returns the first entry whose courtryCode matches the intent's country code, ignoring case.
     * It returns null when the list is null, empty or has no match, and the picker then starts
     * from an empty CountryResponse.
     */
    private fun findSelectedCountry(): CountryResponse? {
        countryList?.let {
            return if(it.isNotEmpty()){
                it.find {
                    it.courtryCode.equals(countryCode, ignoreCase = true) == true
                }
            } else {
                null
            }
        }
        return null
    }

    /**
     * The name is always required. The email counts only for loginType 0 with email enabled, and
     * the mobile only for loginType 1 with mobile enabled. Example: loginType 1, isMobileEnabled
     * false, name "Asha" gives an enabled button even with an empty mobile field.
     */
    private fun updateSubmitButton() {
        var isDisabled = binding.textEtName.text.isNullOrBlank()
        if (!isDisabled) {
            isDisabled = (loginType == 0 && isEmailEnabled
                    && binding.textEtEmail.text.isNullOrBlank())
                    || (loginType == 1 && isMobileEnabled
                    && binding.textEtMobile.text.isNullOrBlank())
        }
        binding.buttonSignUpContinue.isEnabled = !isDisabled
    }

    /**
     * While the field has focus it only hides the error once text appears. Without focus, for
     * example on a programmatic setText, an empty value shows the error.
     */
    private class NameTextWatcher(
            private val binding: ActivitySignupV2Binding,
            private val activity: SignUpActivityV2) : TextWatcher {
        override fun afterTextChanged(p0: Editable?) {
            if (binding.textEtName.hasFocus()) {
                if (binding.textEtName.text.toString().isNotEmpty()) {
                    binding.tvErrorName.visibility = View.GONE
                }
            } else if (binding.textEtName.text.toString().isEmpty()) {
                binding.tvErrorName.text = activity.getString(R.string.fill_this_too)
                binding.tvErrorName.visibility = View.VISIBLE
                ViewUtils.animateError(binding.tvErrorName)
            }
            // Each watcher ends here, so the continue button reflects every edit, including the
            // setText calls in prefillFields and onCountrySelected.
            activity.updateSubmitButton()
        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
    }

    /**
     * While focused, an empty or invalid email shows the error, checked by viewModel.isValidEmail
     * on the trimmed text. Unfocused, only an empty value shows it and an invalid one leaves the
     * label unchanged. It relies on viewModel being initialised, which holds because
     * setupViewModel runs before setupViews attaches the watcher.
     */
    private class EmailTextWatcher(
            private val binding: ActivitySignupV2Binding,
            private val activity: SignUpActivityV2) : TextWatcher {
        override fun afterTextChanged(p0: Editable?) {
            if (binding.textEtEmail.hasFocus()) {
                if (binding.textEtEmail.text.toString().isEmpty()) {
                    binding.tvErrorEmail.text = activity.getString(R.string.enter_valid_email)
                    binding.tvErrorEmail.visibility = View.VISIBLE
                    ViewUtils.animateError(binding.tvErrorEmail)

                } else {
                    if (binding.textEtEmail.text.toString().isNotEmpty() && !activity.viewModel.isValidEmail(binding.textEtEmail.text.toString().trim())) {
                        binding.tvErrorEmail.text = activity.getString(R.string.enter_valid_email)
                        binding.tvErrorEmail.visibility = View.VISIBLE
                        ViewUtils.animateError(binding.tvErrorEmail)
                    } else {
                        binding.tvErrorEmail.visibility = View.GONE
                    }
                }
            } else {
                if (binding.textEtEmail.text.toString().isEmpty()) {
                    binding.tvErrorEmail.text = activity.getString(R.string.enter_valid_email)
                    binding.tvErrorEmail.visibility = View.VISIBLE
                    ViewUtils.animateError(binding.tvErrorEmail)
                }
            }
            activity.updateSubmitButton()
        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
    }

    /**
     * Only reacts while the field has focus and checks emptiness alone. The format check against
     * the organisation regex happens in the continue click handler.
     */
    private class PhoneTextWatcher(
            private val binding: ActivitySignupV2Binding,
            private val activity: SignUpActivityV2
    ) : TextWatcher {

        override fun afterTextChanged(p0: Editable?) {
            if (binding.textEtMobile.hasFocus()) {
                if (binding.textEtMobile.text.toString().isEmpty()) {
                    binding.tvErrorPhone.text = activity.getString(R.string.enter_valid_mobile)
                    binding.tvErrorPhone.visibility = View.VISIBLE
                    ViewUtils.animateError(binding.tvErrorPhone)
                } else {
                    binding.tvErrorPhone.visibility = View.GONE
                }
            }
            activity.updateSubmitButton()
        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
    }

    /**
     * Builds the request from the form and the login identifier. mobileOrEmail!! holds because
     * onCreate finishes and returns before setup when that extra is missing.
     */
    private fun submitSignUp() {
        val fullName = binding.textEtName.text.toString().trim()
        val emailId: String
        val mobileNumber: String

        if (loginType == 0) {
            emailId = binding.textEtEmail.text.toString().trim()
            mobileNumber = mobileOrEmail!!
        } else {
            mobileNumber = binding.textEtMobile.text.toString().trim()
            emailId = mobileOrEmail!!
        }

        // Strips "+", spaces and commas from the selected country's ISO code, so "+1 684" becomes
        // "1684". It falls back to "91" when nothing is selected or the code is empty.
        val countryCode = selectedCountry?.countryISO?.takeIf { it.isNotEmpty() }
                ?.trim()
                ?.replace("+", "")
                ?.replace(" ", "")
                ?.replace(",", "")
                ?: "91"

        // When ViewUtils.isNotSet reports the user's type as unset, the parent switch chooses
        // PARENT or STUDENT. Otherwise the existing type is sent, and `all ?: 1` covers a null
        // type.
        val all = if (ViewUtils.isNotSet(userDetails?.type)) {
            if (binding.parentLoginSwitch.isChecked) PARENT.value else STUDENT.value
        } else {
            userDetails?.type
        }

        // This extra sign_up event is logged for one organisation code only, before the request is
        // sent, so it fires even if sign-up then fails.
        if (AppConfig.getOrgCode() == "9183"){
            val bundle = Bundle().apply {
                putString("mobile", mobileNumber)
                putString("email", emailId)
                putString("username", fullName)
            }
            SignUpAnalytics.getInstance(this).logEvent(ValmeraApplication.context,"sign_up",bundle)
        }

        // The outcome arrives asynchronously through getSignUpLiveData, which is observed in
        // setupViewModel.
        viewModel.signUp(
            all ?: 1,
            fullName,
            countryCode,
            mobileNumber,
            emailId,
            otpToken,
            sessionId,
            trueProfile,
            whatsappId,
            loginType
        )
    }

    private var isEmailRequired = false

    /**
     * The window background is made transparent so the inflated layout's own shape shows. The
     * dialog closes through the button, back or an outside tap.
     */
    fun showParentLoginInfo() {
        val builder = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.dialog_parent_login_info, null)
        builder.setView(dialogView)
        builder.setCancelable(true)

        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val btnUnderStood = dialogView.findViewById<AppCompatButton>(R.id.btnUnderStood)
        btnUnderStood.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    private var isParentLoginAvailable = false
    private var signUpInfoType: Int? = null
    private var secondaryVisibleType: Int? = null

    private fun navigateToHome() {
        // Students go to StudentHomeActivity and also log launch events. Other users go to
        // LoginLandingActivity or HomeActivity, depending on shouldOpenLoginLanding.
        val openHome = if (viewModel.isStudent()) {
            viewModel.logEvent(EventType.APP_LAUNCH.eventId, null, null, null, null)
            EventTracker.logEvent(this, "new_user_registered", null)
            Intent(this, StudentHomeActivity::class.java)
        } else {
            if (viewModel.shouldOpenLoginLanding()) {
                Intent(this, LoginLandingActivity::class.java)
            } else {
                Intent(this, HomeActivity::class.java)
            }
        }
        // Clearing the task removes the login and sign-up screens, so back from home cannot return
        // here.
        openHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // Passes a pending trial-class request from this screen's intent on to the home screen.
        if (intent.hasExtra("OPEN_TRIAL_CLASS_REQUEST")) {
            openHome.putExtra(
                "OPEN_TRIAL_CLASS_REQUEST",
                intent.getParcelableExtra<Parcelable?>("OPEN_TRIAL_CLASS_REQUEST")
            )
        }
        startActivity(openHome)
        // Reads the stored user id, type and org after a successful sign-up, and identifies the
        // user before the events below.
        val userId = viewModel.getDataManager().getUserId()
        val userType = viewModel.getDataManager().getUserType()
        val orgId = viewModel.getDataManager().getOrgId()
        Analytics.identifyUser(userId, userType, orgId, this)
        val dataMap = HashMap<String, Any>()
        // The Truecaller source is chosen only when a Truecaller profile came with the intent. The
        // same map is sent with both signed_up and logged_in.
        if (trueProfile != null) {
            dataMap["signup_source"] = SignUpSource.TRUECALLER.value
        } else {
            dataMap["signup_source"] = SignUpSource.DEFAULT.value
        }
        Analytics.logEvent("signed_up", dataMap, this)
        Analytics.logEvent("logged_in", dataMap, this)
        finish()
    }

    private fun openVerificationSheet() {
        val deeplinkModel = DeeplinkModel().apply {
            screen = "UTIL_LOGIN_REGISTRATION"
            paramOne = "verification_only"
            // paramTwo carries the value to verify: the mobile field for loginType 1, the email
            // field for loginType 0 with email enabled, otherwise "".
            paramTwo = if (loginType==1) binding.textEtMobile.text?.toString() else if (loginType==0 && isEmailEnabled) binding.textEtEmail.text?.toString() else ""
        }
        val intent = Intent(this, LoginBottomSheetActivity::class.java).apply {
            putExtra("DEEPLINK_MODEL", deeplinkModel)
        }
        // Request code 1354 is matched in onActivityResult, which submits again with the returned
        // token.
        startActivityForResult(intent,1354)
    }

    private fun prefillFields() {
        // Nothing is prefilled when userDetails is null.
        userDetails?.let { user ->
            if (!user.name.isNullOrEmpty()) {
                // A name taken from userDetails is locked: it is not focusable, uses TYPE_NULL
                // input and is greyed. A tap shows the tutor snackbar once.
                binding.textEtName.setText(user.name)
                binding.containerName.setBackgroundResource(R.drawable.shape_rectangle_filled_gray_outline_gray_r6)
                binding.textEtName.isFocusable = false
                binding.textEtName.inputType = InputType.TYPE_NULL
                binding.textEtName.setTextColor(ContextCompat.getColor(this, R.color.colorSecondaryText))
                binding.textEtName.setOnClickListener {
                    if (!nameSetByTutorShown) {
                        showErrorSnackbar(getString(R.string.name_has_been_set_by_your_tutor), true)
                        nameSetByTutorShown = true
                    }
                }
            } else {
                // Without a stored name, a Truecaller profile supplies "first last", and the
                // cursor is moved to the end so typing continues after it.
                trueProfile?.let {
                    val firstName = it.firstName
                    val lastName = it.lastName
                    binding.textEtName.setText("$firstName $lastName")
                    binding.textEtName.setSelection(binding.textEtName.length())
                }
                binding.textEtName.isEnabled = true
                binding.textEtName.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.black
                    )
                )
            }

            if (loginType == 1 && !user.mobile.isNullOrEmpty()) {
                // Country prefixes are stripped only from numbers longer than 10 characters,
                // checked in this order. "09876543210" loses "0", "919876543210" loses "91" and
                // "+919876543210" loses "+91". A 10-digit number is kept as is.
                val number = if (user.mobile!!.length > 10) {
                    when {
                        user.mobile.startsWith("0") -> {
                            user.mobile.substring(1)
                        }
                        user.mobile.startsWith("91") -> {
                            user.mobile.substring(2)
                        }
                        user.mobile.startsWith("+91") -> {
                            user.mobile.substring(3)
                        }
                        else -> user.mobile
                    }
                } else {
                    user.mobile ?: ""
                }
                // A prefilled mobile is locked the same way as the name.
                binding.textEtMobile.setText(number)
                binding.textEtMobile.setBackgroundResource(R.drawable.shape_rectangle_filled_gray_outline_gray_r6)
                binding.textEtMobile.isFocusable = false
                binding.textEtMobile.inputType = InputType.TYPE_NULL
            }

            // An email from userDetails is locked for loginType 0. Otherwise a Truecaller email is
            // only prefilled and stays editable.
            if (loginType == 0 && !user.email.isNullOrEmpty()) {
                binding.textEtEmail.setText(user.email)
                binding.textEtEmail.isFocusable = false
                binding.textEtEmail.inputType = InputType.TYPE_NULL
                binding.textEtEmail.setBackgroundResource(R.drawable.shape_rectangle_filled_gray_outline_gray_r6)
            } else if (trueProfile != null && ViewUtils.hasValue(trueProfile?.email)) {
                binding.textEtEmail.setText(trueProfile?.email)
            }
        }
    }

    private fun setupViewModel(){
        // Injection must come first because vmFactory is supplied by it.
        getActivityComponent()?.inject(this)
        viewModel = ViewModelProvider(this, vmFactory).get(SignUpViewModel::class.java)

        viewModel.getSignUpLiveData().observe(this){
            // The progress bar is visible only while LOADING. The button is disabled during
            // loading and re-enabled on success or error.
            binding.progressBar.visibility = ViewUtils.toVisibility(it.status == ResourceStatus.LOADING)
            when(it.status){
                ResourceStatus.SUCCESS -> {
                    when(it.data){
                        SignUpAction.OPEN_OTP -> openVerificationSheet()
                        SignUpAction.OPEN_HOME -> {
                            // A stored deeplink URL is launched before navigateToHome starts the
                            // home screen.
                            viewModel.getDataManager().getDeeplinkUrl()?.let { url ->
                                DeeplinkHandler.DeeplinkLauncher.launch(url)
                            }
                            navigateToHome()
                        }
                        else -> Unit
                    }
                    binding.buttonSignUpContinue.isEnabled = true
                }
                ResourceStatus.ERROR -> {
                    binding.buttonSignUpContinue.isEnabled = true
                }
                ResourceStatus.LOADING -> {
                    binding.buttonSignUpContinue.isEnabled = false
                }
                else -> Unit
            }
        }
    }

    private fun setupViews() {
        // signUpInfoType 0 makes the email optional and 1 makes the mobile optional. The default
        // -1 leaves both required.
        when(signUpInfoType){
            0 -> {
                isEmailEnabled = false
            }
            1 -> {
                isMobileEnabled = false
            }
        }
        viewModel.getDataManager().getOrgSettingsResponse()?.data?.countryISO?.let {
            binding.textCountryCode.text = "+$it"
        }
        binding.buttonBack.setOnClickListener {
            onBackPressed()
        }

        // The parent/student switch appears only when parent login is offered and the user has no
        // type yet, matching the choice in submitSignUp.
        binding.parentLoginSwitchContainer.visibility = if (isParentLoginAvailable && ViewUtils.isNotSet(userDetails?.type)) View.VISIBLE else View.GONE

        when (loginType) {
            0 -> {
                binding.containerMobile.visibility = View.GONE
                if (isEmailEnabled) {
                    binding.textLoginOtp.text = getString(R.string.almost_done)
                    binding.textContent.text = getString(R.string.enter_name_and_email_address)
                    binding.containerEmail.visibility = View.VISIBLE
                } else {
                    binding.textLoginOtp.text = getString(R.string.may_we_know_your_name)
                    binding.textContent.text = getString(R.string.please_enter_your_name)
                    // With the secondary field disabled, secondaryVisibleType 1 still shows it as
                    // optional and 0 hides it. Any other value, such as the -1 default, leaves the
                    // layout's own visibility.
                    when (secondaryVisibleType) {
                        0 -> binding.containerEmail.visibility = View.GONE
                        1 -> binding.containerEmail.visibility = View.VISIBLE
                    }
                }
            }

            1 -> {
                binding.textLoginOtp.text = getString(R.string.almost_done)
                binding.textContent.text = getString(R.string.enter_name_and_mobile_number)
                binding.containerEmail.visibility = View.GONE
                if (isMobileEnabled) {
                    binding.containerMobile.visibility = View.VISIBLE
                } else {
                    when (secondaryVisibleType) {
                        1 -> binding.containerMobile.visibility = View.VISIBLE
                        0 -> binding.containerMobile.visibility = View.GONE
                    }
                }
            }
        }
        // The organisation's mobile regex, or null when none is configured, is passed to
        // ViewUtils.isValidMobile. The countryCode below is the organisation's ISO code and
        // shadows the field.
        val presenter = viewModel.getDataManager().getOrgSettingsResponse()?.data?.mobileRegex?.let { Regex(it) }
        val countryCode = viewModel.getDataManager().getOrgSettingsResponse()?.data?.countryISO

        // For loginType 0 this renders the login mobile as "+91-9876543210", and for loginType 1
        // the email as given, wrapped in a font tag for Html.fromHtml.
        val maskedStr =
            "<font color='#000000'>" + (if (loginType == 0) "+$countryCode${'-'}$mobileOrEmail" else mobileOrEmail) + "</font>"

        // The flags overload of Html.fromHtml needs API 24, so older devices use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            binding.textLoginMessage.text =
                Html.fromHtml(getString(R.string.you_are_logging_in_using, maskedStr), Html.FROM_HTML_MODE_LEGACY)
        } else {
            binding.textLoginMessage.text =
                Html.fromHtml(getString(R.string.you_are_logging_in_using, maskedStr))
        }
        binding.parentLoginSwitch.setOnCheckedChangeListener { _, isChecked ->
            binding.parentLoginInfoText.visibility = if(isChecked) View.VISIBLE else View.GONE
        }

        binding.parentLoginInfoIcon.setOnClickListener {
            showParentLoginInfo()
        }
        binding.buttonSignUpContinue.setOnClickListener {
            // Checks run in order (name, then the required secondary field, then the mobile
            // format), and the first failure shows its error and stops.
            if (binding.textEtName.text.toString().isEmpty()) {
                binding.tvErrorName.text = getString(R.string.fill_this_too)
                binding.tvErrorName.visibility = View.VISIBLE
                ViewUtils.animateError(binding.tvErrorName)
                return@setOnClickListener
            }

            if (loginType == 0 && isEmailEnabled) {
                if (binding.textEtEmail.text.toString().isEmpty()) {
                    binding.tvErrorEmail.text = getString(R.string.enter_valid_email)
                    binding.tvErrorEmail.visibility = View.VISIBLE
                    ViewUtils.animateError(binding.tvErrorEmail)
                    return@setOnClickListener
                } else if (binding.textEtEmail.text.toString().isNotEmpty()) {
                    if (!viewModel.isValidEmail(binding.textEtEmail.text.toString().trim())) {
                        binding.tvErrorEmail.text = getString(R.string.enter_valid_email)
                        binding.tvErrorEmail.visibility = View.VISIBLE
                        ViewUtils.animateError(binding.tvErrorEmail)
                        return@setOnClickListener
                    }
                }
            } else if (loginType == 1 && isMobileEnabled) {
                if (binding.textEtMobile.text.toString().isEmpty()) {
                    binding.tvErrorPhone.text = getString(R.string.enter_valid_mobile)
                    binding.tvErrorPhone.visibility = View.VISIBLE
                    ViewUtils.animateError(binding.tvErrorPhone)
                    return@setOnClickListener
                }
            }

            // The format is validated only when the mobile field has text and the shown code
            // equals the organisation code, ignoring "+". With loginType 0 the mobile field is
            // hidden and never prefilled, so it submits directly. After the user picks another
            // country, such as "+1" against "91", validation is skipped.
            if (binding.textEtMobile.text.toString().isNotEmpty() && countryCode?.replace("+", "") ==
                binding.textCountryCode.text.toString().replace("+", "")
            ) {
                if (ViewUtils.isValidMobile(
                        if (loginType == 0) mobileOrEmail else binding.textEtMobile.text.toString(),
                        presenter
                    )
                ) {
                    // A country flagged as user-selected submits at once. Otherwise verification
                    // runs first when the intent requires it.
                    if (isCountryUserSelected) {
                        submitSignUp()
                    } else {
                        if (isMobileVerificationRequired == YES.value)
                            openVerificationSheet()
                        else
                            submitSignUp()
                    }
                } else {
                    binding.tvErrorPhone.text = getString(R.string.invalid_mobile_info)
                    binding.tvErrorPhone.visibility = View.VISIBLE
                    ViewUtils.animateError(binding.tvErrorPhone)
                }
            } else {
                submitSignUp()
            }
        }
        // The button starts disabled. prefillFields runs after the watchers are attached, so its
        // setText calls can enable it again.
        binding.buttonSignUpContinue.isEnabled = false

        binding.textCountryCode.setOnClickListener {
            // The picker gets the current selection, or an empty CountryResponse, and the
            // header-grouped list, or an empty list.
            val countryPickerDialog = CountryPickerDialog(
                this,
                selectedCountry ?: CountryResponse(),
                countryList ?: ArrayList(),
                this
            )
            countryPickerDialog.setup()
            countryPickerDialog.show()
        }
        binding.textEtName.addTextChangedListener(NameTextWatcher(binding,this))
        binding.textEtEmail.addTextChangedListener(EmailTextWatcher(binding, this))
        binding.textEtMobile.addTextChangedListener(PhoneTextWatcher(binding, this))

        selectedCountry = findSelectedCountry()

        prefillFields()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySignupV2Binding.inflate(layoutInflater)
        setContentView(binding.root)
        if (intent != null) {
            // These three extras are required. Returning right after finish skips setupViewModel
            // and setupViews, so the lateinit fields are never touched.
            if (intent.getStringExtra("param_mobile_number_or_email") == null ||
                intent.getSerializableExtra("param_details") == null ||
                intent.getStringExtra("param_country_code") == null

            ) {
                finish()
                return
            }
            if (intent.getParcelableExtra<Parcelable>("param_truecaller_profile") != null) {
                trueProfile = intent.getParcelableExtra("param_truecaller_profile")
            }
            // The token and session are taken only as a pair with a non-zero session id.
            if (intent.getStringExtra("param_otp_token") != null && intent.getLongExtra("param_session_id", 0L) != 0L) {
                sessionId = intent.getLongExtra("param_session_id", 0L)
                otpToken = intent.getStringExtra("param_otp_token") ?: ""
            }
            mobileOrEmail = intent.getStringExtra("param_mobile_number_or_email")
            loginType = intent.getIntExtra("param_login_type", 0)
            // For loginType 0 the country counts as already chosen, which makes submission skip
            // the verification sheet.
            if (loginType == 0)
                isCountryUserSelected = true
            userDetails = intent.getSerializableExtra("param_details") as? UserBaseModel
            countryCode = intent.getStringExtra("param_country_code") ?: ""
            isMobileVerificationRequired = intent.getIntExtra("param_is_mobile_verification_required", NO.value)
            isRetryViaCallEnabled = intent.getIntExtra("param_is_retry_via_call_enabled", YES.value)

            // The country list is grouped with header rows once, here, before any picker uses it.
            if (intent.getParcelableArrayListExtra<CountryResponse?>("param_country") != null) {
                countryList = buildCountryList(intent.getParcelableArrayListExtra("param_country"))
            }
            startedByGuest = intent.getIntExtra("param_startedby_guest", NO.value)

            isEmailRequired = intent.getIntExtra("param_is_email_required", NO.value) == YES.value

            isParentLoginAvailable = intent.getIntExtra("param_parent_login_available", NO.value) == YES.value

            // signUpInfoType and secondaryVisibleType default to -1, so no when branch in
            // setupViews matches when the extras are absent.
            signUpInfoType = intent.getIntExtra("param_sign_up_info_type", -1)

            secondaryVisibleType = intent.getIntExtra("param_is_secondary_visible", -1)

            whatsappId = intent.getStringExtra("param_whatsapp_id")

        }
        setupViewModel()
        setupViews()
    }

    /**
     * Clearing the mobile field discards a number typed for the old country. The label now shows
     * the new ISO code, so the click handler's code comparison may skip regex validation.
     */
    override fun onCountrySelected(countryResponse: CountryResponse) {
        isCountryUserSelected=false
        binding.textEtMobile.setText("")
        selectedCountry = countryResponse
        binding.textCountryCode.text = countryResponse.countryISO
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful verification resubmits. Missing extras become "" and 0, and a
        // cancelled sheet leaves the form unchanged.
        if (requestCode == 1354 && resultCode == RESULT_OK) {
            otpToken = data?.getStringExtra("param_otp_token") ?: ""
            sessionId = data?.getLongExtra("param_session_id",0L) ?: 0L
            submitSignUp()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // A guest-started flow restarts at the splash screen with a cleared task. Otherwise the
        // caller gets RESULT_OK with the login identifier under "param_email_num".
        if (ViewUtils.isYes(startedByGuest)) {
            val openSplash = Intent(this, KSplashActivity::class.java)
            openSplash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(openSplash)
            finish()
        } else {
            setResult(RESULT_OK, Intent().apply {
                putExtra("param_email_num", mobileOrEmail)
            })
            finish()
        }
        super.onBackPressed()
    }
}
