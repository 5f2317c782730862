/*
 * Runs the OTP step of the login flow: it asks the view model to send a code to a phone number or
 * email address, shows a resend countdown, and checks the code the user types or receives by SMS.
 * When the activity passes a contact through setSmsCode, the receivedCredentials observer fills in
 * the contact and mode and calls setupViews, which requests the OTP. The view model's LiveData
 * then drives the screen: loading hides the resend actions, success stores the session id and
 * starts the countdown, and errors pick a message, dialog or bottom sheet. The finished code goes
 * back to the activity as a result, or to OtpSubmitListener along with that session id.
 */
package co.valmera.app.ui.common.loginV2

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import auth.AuthCallbackListener
import errors.ApiError
import d9.BaseFragment
import d9.ResourceStatus
import bottomsheets.LoginErrorDynamicBottomSheet
import co.valmera.app.R
import co.valmera.app.data.model.login_signup_otp.GenerateOtpResponse
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.auth.api.phone.SmsRetrieverClient
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.truecaller.android.sdk.TrueProfile
import co.valmera.app.databinding.FragmentOtpVerificationBinding
import dialogs.AlternateLoginDialog
import dialogs.OtpHelpDialog
import extensions.isEmail
import extensions.isNotNull
import extensions.isNotNullAndNotEmpty
import extensions.isOne
import extensions.isTrue
import extensions.setEnabledState
import extensions.shake
import jc.toVisibility
import utils.AppConstants
import helpers.AppSignatureHelper
import kotlin.properties.Delegates

class OtpVerificationFragment : BaseFragment(), LoginStep {

    // A new contact re-initialises the whole screen for that contact
    private var receivedCredentials: String? by Delegates.observable<String?>(null) { _, _, newValue ->
        if (isAdded && isVisible) {
            contact = newValue
            viaEmail = contact.isEmail()
            if (viaEmail) otpMode = OTP_CALL
            viaSms = !viaEmail
            setupViews(null)
        }
    }
    /**
     * Counted down once per second by startCountdown. When it reaches zero or less, the resend
     * actions appear.
     */
    private var countdownSeconds = COUNT_DOWN_TIME_LIMIT
    lateinit var otpBinding: FragmentOtpVerificationBinding

    private var countryIso: String? = null
    private lateinit var viewModel: OtpViewModel
    private var otpMode = OTP_SMS
    /**
     * Zero blocks typed codes in SMS mode, as checked in verifyOtp. It starts from the arguments
     * and is then replaced by the generate response whenever that response carries a value.
     */
    private var manualOtpFlag = AppConstants.FlagValue.YES.value
    /**
     * Set in onStop so that onStart reposts the countdown tick that onStop removed.
     */
    private var resumeCountdown: Boolean = false
    private var receiver: OtpSmsReceiver? = null
    private var listener: Listener? = null
    private var submitListener: OtpSubmitListener? = null
    private var viaSms: Boolean = false
    private var viaEmail: Boolean = false
    private var retryLimit: Int = AppConstants.FlagValue.NO.value
    private var contact: String? = null
    private var mobileDescription: String? = null
    private var emailDescription: String? = null
    private var otpHeading: String? = null
    private var otpEventType: String? = null
    private var sessionToken: String? = null
    private var manualOtp: Boolean = false
    /**
     * Session id returned by the generate call. It is sent with the code so the verification
     * matches that request.
     */
    private var sessionId: Long = 0L
    private val voiceOtpStatus: Int = AppConstants.FlagValue.NO.value
    /**
     * Raised each time a countdown runs out, not on each resend click. It is compared with
     * retryLimit and passed to regenerateOtp.
     */
    private var resendAttempts: Int = 0
    private var errorSheet: LoginErrorDynamicBottomSheet? = null

    private var handler: Handler? = null
    private var pendingRunnable: Runnable? = null
    private val countdownHandler = Handler()

    /**
     * Turns the verify button on or off as the field changes. The four-digit check waits until
     * verifyOtp.
     */
    private val otpTextWatcher = object : TextWatcher {
        override fun afterTextChanged(arg0: Editable) {
            updateVerifyButton()
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    companion object {
        const val KEY_MANUAL_OTP = "param_manual_otp"
        const val KEY_OTP_EVENT_TYPE = "PARAM_OTP_EVENT_TYPE"
        const val KEY_COUNTRY_EXT = "PARAM_COUNTRY_EXT"
        private const val OTP_SMS = 0
        private const val OTP_CALL = 1
        private const val COUNT_DOWN_TIME_LIMIT = 46
        private const val COUNT_DOWN_TIME_LIMIT_CALL = 16

        /**
         * Stores the manual-entry flag, the event type's string and the country code in the
         * arguments. setupViews reads them back each time it runs.
         */
        fun newInstance(
            manualOtp: Int,
            otpEventType: AppConstants.OtpEventType,
            countryCode: String?,
        ): OtpVerificationFragment {
            return OtpVerificationFragment().apply {
                arguments = Bundle().apply {
                    putInt(KEY_MANUAL_OTP, manualOtp)
                    putString(KEY_OTP_EVENT_TYPE, otpEventType.eventType)
                    putString(KEY_COUNTRY_EXT, countryCode)
                }
            }
        }
    }

    interface Listener {
        fun closeOtpScreen()
        fun closeOtpScreenForManualOtp()
        fun openLogin(bundle: Bundle)
        fun onRetryLogin()
    }

    /**
     * Delivers SMS codes sent on the local broadcast action that onResume registers it for. A
     * non-null PARAM_SMS extra is filled in and verified at once. A missing or null extra shows a
     * toast asking the user to type the code.
     */
    inner class OtpSmsReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.hasExtra("PARAM_SMS")) {
                intent.getStringExtra("PARAM_SMS")?.let {
                    setOtpCode(it)
                    return
                }
            }
            showToastRes(R.string.please_enter_otp)
        }
    }

    interface OtpSubmitListener {
        /**
         * Every argument except otpMode has a default, so callers name only what they need. This
         * fragment sends contact, otp, mode, session id and the manual flag.
         */
        fun onOTPSubmit(
            contact: String = "",
            otp: String = "",
            otpMode: Int,
            sessionId: Long = -1L,
            manualOtp: Boolean = false,
            userDetail: TrueProfile? = null,
            authCallbackListener: AuthCallbackListener? = null,
        )
    }

    override fun onAttach(context: Context) {
        // The host activity is cast to each interface separately. If it implements neither, both
        // listeners stay null and every callback through them is skipped.
        super.onAttach(context)
        this.listener = context as? Listener
        this.submitListener = context as? OtpSubmitListener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        otpBinding = FragmentOtpVerificationBinding.inflate(inflater, container, false)
        val fragmentView = otpBinding.root

        getAppComponent().inject(this)
        // The observer has to be attached before setupViews, because setupViews may start
        // generateOtp and its LOADING state must reach the screen.
        viewModel = ViewModelProvider(this, vmFactory)[OtpViewModel::class.java]

        observeOtpResponse()
        setupViews(fragmentView)
        // Created only here and dropped in onDestroy. After that, onResume no longer registers it
        // or starts the SMS retriever.
        receiver = OtpSmsReceiver()
        return fragmentView
    }

    private fun applyOtpResponse(response: GenerateOtpResponse) {
        sessionId = response.getSessionId()
        // Keeps the earlier flag when the response has no manual-OTP value.
        if (response.isManualOtp().isNotNull()) manualOtpFlag = response.isManualOtp()
    }

    private fun setOtpCode(code: String) {
        otpBinding.etOtp.setText(code)
        // Calls verifyOtpCode directly instead of verifyOtp. An auto-filled code therefore skips
        // the manual-entry block and the length check.
        verifyOtpCode(code)
    }

    private fun onCountdownTick(fromCall: Boolean) {
        // Stops the chain without rescheduling if the fragment has left the screen.
        if (!isAdded || !isVisible) return
        // Clears pendingRunnable so onStart has nothing to repost once the countdown is over.
        if (countdownSeconds <= 0) {
            pendingRunnable = null
            resendAttempts++
            showResendButtons(true)
        } else {
            otpBinding.tvTimer.visibility = View.VISIBLE
            otpBinding.tvTimer.setTextColor(resources.getColor(R.color.gray100))
            if (fromCall) otpBinding.tvTimer.text = getString(R.string.retry_via_call_in_seconds, countdownSeconds.toString())
            else otpBinding.tvTimer.text = getString(R.string.resend_code_in, countdownSeconds.toString())
            startCountdown(fromCall)
        }
    }

    private fun resetErrorState() {
        otpBinding.tvErrorInfo.visibility = View.GONE
        // Brings the resend actions back after an error only if the countdown has already
        // finished. Otherwise the running timer keeps them hidden.
        if (countdownSeconds <= 0) {
            if (voiceOtpStatus == AppConstants.FlagValue.YES.value) {
                otpBinding.tvRetryViaCall.visibility = View.VISIBLE
                otpBinding.viewCallDivider.visibility = View.VISIBLE
            }
            otpBinding.tvResendOtp.visibility = View.VISIBLE
        }
    }

    private fun showErrorBottomSheet(title: String, description: String) {
        // Dismisses any sheet already showing so that only one is ever on screen.
        errorSheet?.dismiss()

        errorSheet = LoginErrorDynamicBottomSheet(
            title = title,
            description = description,
            onRetryLogin = {
                listener?.onRetryLogin()
            },
            onExit = {
                requireActivity().finishAffinity()
            }
        )

        errorSheet!!.show(
            childFragmentManager,
            "LoginErrorDynamicBottomSheet"
        )
    }

    private fun setupClickListeners() {
        // Runs on every setupViews call. Setting a click listener replaces the old one, so
        // repeated setup does not stack handlers.
        otpBinding.tvResendOtp.setOnClickListener { resendOtp() }
        otpBinding.etOtp.setOnClickListener { it.requestFocus() }
        otpBinding.llVerifyOtp.setOnClickListener { verifyOtp() }
        otpBinding.tvRetryViaCall.setOnClickListener { requestVoiceOtp() }
        otpBinding.tvNeedHelp.setOnClickListener { showHelpDialog() }
    }

    private fun restoreVerifyButton() {
        if (!isAdded && !isVisible) return
        otpBinding.llVerifyOtp.setState(
            false,
            getString(R.string.verify_otp),
            R.drawable.ic_lock_new
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        receiver = null
    }

    override fun onPause() {
        super.onPause()
        // Paired with the registration in onResume, so broadcasts are received only while the
        // fragment is resumed.
        receiver?.let { LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(it) }
    }

    override fun onResume() {
        super.onResume()
        receiver?.let {
            // Starts a fresh SMS Retriever listen on each resume, before the receiver is
            // registered.
            startSmsRetriever()
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(it, IntentFilter("INTENT_FILTER_SMS"))
        }
    }

    override fun onStart() {
        super.onStart()
        if (resumeCountdown) {
            resumeCountdown = false
            // Reposts the tick with a one-second delay. countdownSeconds was not changed while
            // stopped, so the countdown continues from where it paused.
            pendingRunnable?.let { countdownHandler.postDelayed(it, 1000) }
        }
    }

    override fun onStop() {
        super.onStop()
        // Removes only the latest tick runnable. Removing it freezes the countdown while the
        // fragment is stopped.
        pendingRunnable?.let { countdownHandler.removeCallbacks(it) }
        resumeCountdown = true
    }

    /**
     * Called from onCreateView with the root view and from the receivedCredentials observer with
     * null. The view argument is not used. The text is cleared and the verify button disabled on
     * each call, so a new contact starts with an empty field.
     */
    override fun setupViews(view: View?) {
        setupClickListeners()
        viewModel.setAppHash(getAppHash())
        otpBinding.etOtp.requestFocus()
        otpBinding.etOtp.setText("")
        otpBinding.tvRetryLimitReached.visibility = View.GONE
        resendAttempts = 0
        otpBinding.llVerifyOtp.setEnabledState(false)
        otpBinding.llVerifyOtp.setState(false, getString(R.string.verify_otp), R.drawable.ic_lock_new)

        otpMode = if (viaSms) OTP_SMS else OTP_CALL
        // Org settings are read first, then the arguments. A non-empty KEY_COUNTRY_EXT therefore
        // takes priority over the org's countryISO.
        viewModel.getDataManager().getOrgSettingsResponse()?.data?.let { data ->
            countryIso = data.countryISO
            retryLimit = data.retryOtpCount
            mobileDescription = data.otpDescriptionForMobile
            emailDescription = data.otpDescriptionForEmail
            otpHeading = data.otpHeading
        }

        arguments?.apply {
            manualOtpFlag = getInt(KEY_MANUAL_OTP)
            otpEventType = getString(KEY_OTP_EVENT_TYPE)
            if (getString(KEY_COUNTRY_EXT).isNotNullAndNotEmpty()) countryIso = getString(KEY_COUNTRY_EXT)
        }

        if (viaSms || viaEmail) {
            // In SMS mode the contact shown is prefixed with the country value. For example,
            // countryIso "44" and contact "7700900000" give "+44-7700900000". In email mode the
            // address is shown alone.
            val contactHtml = "<font color='#000000'>${if (viaSms) "+$countryIso-$contact" else contact}</font>"

            // The two-argument Html.fromHtml exists only from API 24. Older versions use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                otpBinding.tvOtpDescription.text = Html.fromHtml(
                    getString(
                        R.string.please_enter_the_4_digit_verification_code_sent_to_you_at_91,
                        contactHtml
                    ),
                    Html.FROM_HTML_MODE_LEGACY
                )
            } else {
                otpBinding.tvOtpDescription.text =
                    Html.fromHtml(getString(R.string.please_enter_the_4_digit_verification_code_sent_to_you_at_91, contactHtml))
            }
            if (viaSms) otpBinding.tvOtpTitle.text = getString(R.string.verify_your_mobile_number)
            else otpBinding.tvOtpTitle.text = getString(R.string.verify_your_email_address)
        }

        // On the first call from onCreateView the contact is usually still null, so no OTP is
        // requested yet. The request happens when setSmsCode supplies the contact, and only if
        // getOrgId returns a value.
        if (contact != null && otpEventType != null) {
            getOrgId()?.let {
                viewModel.generateOtp(
                    contact!!,
                    it,
                    otpMode,
                    false,
                    otpEventType!!,
                    countryIso = countryIso.orEmpty(),
                )
            }
        }

        // Removing the watcher before adding it keeps a single watcher on the field, however many
        // times setupViews runs.
        otpBinding.etOtp.removeTextChangedListener(otpTextWatcher)
        otpBinding.etOtp.addTextChangedListener(otpTextWatcher)

    }

    override fun onCloseRequested() {
        if (manualOtp) listener?.closeOtpScreenForManualOtp()
        else listener?.closeOtpScreen()
    }

    fun observeOtpResponse() {
        viewModel.getGenerateOtpResponse().observe(viewLifecycleOwner, Observer { response ->
            when (response.status) {
                ResourceStatus.ERROR -> {
                    (response.error as ApiError?)?.getRetrofitException()?.let { error ->
                        if (viewModel.getDataManager()?.getOrgSettingsResponse()?.data?.creditsExhausted.isTrue() &&
                            error.getCode() == 402 &&
                            error.getErrorBody().toString().isNotNullAndNotEmpty()
                        ) {
                            // The error body supplies the sheet's title and description
                            val errorObject = error.getErrorBody()?.getJSONObject("data")?.getJSONObject("error")

                            showErrorBottomSheet(
                                errorObject?.optString("title") ?: "",
                                errorObject?.optString("description") ?: ""
                            )

                        } else if (!viewModel.isRetryFlow() && error.getCode() == 424) {
                            // A 424 outside the retry flow offers the alternate-login dialog if
                            // the org allows it, and otherwise shows the plain error message.
                            if (viewModel.getDataManager().getOrgSettingsResponse()?.data?.toShowAlternateOption.isOne())
                                showCallConfirmDialog()
                            else onError(error.getErrorMessage())
                        } else {
                            onError(error.getErrorMessage())
                        }
                    }
                }

                ResourceStatus.SUCCESS -> {
                    response.data?.let { resp ->
                        applyOtpResponse(resp)
                    }
                    // Each successful send resets the countdown to 46 and starts it again, for
                    // both first sends and resends.
                    setCountdownFromResponse(false)
                    startCountdown(false)
                }

                ResourceStatus.LOADING -> {
                    // When there is no connection, the resend actions are left unchanged and only
                    // the no-internet snackbar is shown.
                    if (!isInternetConnected()) {
                        showSnackbarRes(R.string.no_internet_error); return@Observer
                    }
                    showResendButtons(false)
                    showSnackbarRes(R.string.lbl_otp_generate_msg)
                }

                else -> {}
            }
        })
    }

    fun verifyOtpCode(code: String) {
        // Clears anything posted on the handler field. The countdown ticks use countdownHandler,
        // so they keep running.
        handler?.removeCallbacksAndMessages(null)
        hideKeyboard()
        val activity = activity as? LoginBottomSheetActivity
        val savedCredentials = activity?.savedCredentials
        sessionToken = savedCredentials

        // Saved credentials on LoginBottomSheetActivity mean the result goes back through
        // setResult. The activity then closes, and OtpSubmitListener is not called.
        if (sessionToken != null) {
            val bundleValues = Bundle().apply {
                putString("param_otp_token", code)
                putLong("param_session_id", sessionId)
                putInt("param_via_sms", if (viaSms) 1 else 0)
                putInt("param_via_email", if (viaEmail) 1 else 0)
            }
            Intent().also {
                it.putExtras(bundleValues)
                activity?.setResult(Activity.RESULT_OK, it)
            }
            activity?.finish()

        } else {

            if (viaEmail)
                otpBinding.llVerifyOtp.setLoading(true, getString(R.string.verifying_email))
            else
                otpBinding.llVerifyOtp.setLoading(true, getString(R.string.verifying_mobile_no))
            // The contact is stored as the mobile number or the email address, and the other field
            // is cleared. If contact is null, nothing is submitted.
            contact?.let {
                if (viaSms) {
                    viewModel.getDataManager().setUserMobile(it)
                    viewModel.getDataManager().setUserEmail("")
                } else {
                    viewModel.getDataManager().setUserMobile("")
                    viewModel.getDataManager().setUserEmail(it)
                }
                submitListener?.onOTPSubmit(
                    contact = it,
                    otp = code,
                    otpMode = otpMode,
                    sessionId = sessionId,
                    manualOtp = manualOtp,
                )
                // Returns the verify button to its idle label 800 ms after submitting. It does not
                // wait for the verification result.
                Handler().postDelayed({ restoreVerifyButton() }, 800L)
            }
        }

    }

    fun getAppHash(): String? {
        // Uses the first signature from AppSignatureHelper, or null if there is none. setupViews
        // passes it to the view model with each setup.
        return AppSignatureHelper(requireContext()).getAppSignatures().firstOrNull()
    }

    fun requestVoiceOtp() {
        if (voiceOtpStatus == AppConstants.FlagValue.YES.value) {
            contact?.let { contactValue ->
                getOrgId()?.let {
                    // The fourth argument is true here and false in resendOtp. It is the only
                    // difference between a voice request and a normal resend.
                    viewModel.regenerateOtp(
                        contactValue,
                        it,
                        otpMode,
                        true,
                        otpEventType,
                        resendAttempts = resendAttempts,
                        countryIso = countryIso.orEmpty()
                    )
                }
            }
        } else {
            showToastRes(R.string.this_feature_not_available)
        }
    }

    fun resendOtp() {
        // The resend button is hidden straight away so it cannot be tapped twice. LOADING and the
        // next countdown then take over the visibility.
        otpBinding.tvResendOtp.visibility = View.GONE
        contact?.let { contactValue ->
            getOrgId()?.let {
                viewModel.regenerateOtp(
                    contactValue,
                    it,
                    otpMode,
                    false,
                    otpEventType,
                    resendAttempts,
                    countryIso = countryIso.orEmpty()
                )
            }
        }
    }

    private fun showCallConfirmDialog() {
        val dialog = AlternateLoginDialog(requireContext(), null,
            object : AlternateLoginDialog.Callback {
                override fun onCancelClicked() {
                    listener?.closeOtpScreen()
                }

                override fun onAlternateLoginClicked() {
                    listener?.openLogin(
                        Bundle().apply {
                        // The alternate-login screen receives the "param_prefilled_cred" flag set
                        // to "1".
                        putString("param_prefilled_cred", "1")
                    })
                }
            }
        )
        if (!dialog.isShowing)
            dialog.show()
    }

    private fun setCountdownFromResponse(fromCall: Boolean) {
        // The call variant uses a 16-second countdown. Every caller in this class passes false, so
        // the value is always 46.
        countdownSeconds = if (fromCall) COUNT_DOWN_TIME_LIMIT_CALL else COUNT_DOWN_TIME_LIMIT
    }

    fun setManualOtp(manualOtp: Boolean) {
        this.manualOtp = manualOtp
    }

    fun setSmsCode(code: String?) {
        // The value passed here becomes the contact through the receivedCredentials observer,
        // which restarts setup.
        receivedCredentials = code
    }

    fun startSmsRetriever() {
        val client: SmsRetrieverClient = SmsRetriever.getClient(requireActivity())
        val task: Task<Void> = client.startSmsRetriever()
        // Both outcomes are only logged. A failed start leaves the user to type the code.
        task.addOnSuccessListener(OnSuccessListener {
            Log.e("SMS", "success")
        })

        task.addOnFailureListener(OnFailureListener {
            Log.d("SMS", "failure")
        })
    }

    fun showHelpDialog() {
        // The help text matches the channel in use, email or mobile, and comes from the org
        // settings read in setupViews.
        val description = if (viaEmail) emailDescription else mobileDescription
        OtpHelpDialog(requireContext(), description, otpHeading).show()
    }

    private fun startCountdown(fromCall: Boolean) {
        // Each tick lowers the counter before scheduling the next one, so from a start of 46 the
        // first visible value is 45 and the resend buttons appear once it reaches 0. This keeps the
        // runnable, so onStop cancels these ticks; they are not on the handler field, so the removal
        // in verifyOtpCode does not cancel them.
        countdownSeconds--
        val runnable = Runnable { onCountdownTick(fromCall) }
        pendingRunnable = runnable
        countdownHandler.postDelayed(runnable, 1000)
    }

    private fun showResendButtons(shouldShowTimerError: Boolean) {
        // The limit message appears whenever resendAttempts reaches retryLimit, even when the
        // buttons are being hidden. For example, with retryLimit 2 it appears after the second
        // countdown runs out.
        if (resendAttempts >= retryLimit)
            otpBinding.tvRetryLimitReached.visibility = View.VISIBLE

        if (shouldShowTimerError) otpBinding.tvTimer.visibility = View.GONE
        otpBinding.tvResendOtp.visibility = shouldShowTimerError.toVisibility()
        if (voiceOtpStatus == AppConstants.FlagValue.YES.value) {
            otpBinding.tvRetryViaCall.visibility = shouldShowTimerError.toVisibility()
            otpBinding.viewCallDivider.visibility = shouldShowTimerError.toVisibility()
        }
    }

    fun verifyOtp() {
        // This number is exempt from the manual-entry restriction
        if (contact != "5550100123" && (manualOtpFlag == 0 && otpMode == OTP_SMS)) {
            showSnackbarRes(R.string.manual_entry_otp_has_been_disabled_by_app_owner)
            return
        }

        val otp = otpBinding.etOtp.text.toString()
        // Only a four-character code is accepted. An empty field shows the "enter valid OTP"
        // message, and any other length, such as "123", shows "wrong OTP".
        if (otp.isNotEmpty() && otp.length == 4) {
            // Setting the counter to zero makes the next pending tick end the countdown. It also
            // lets resetErrorState bring the resend actions back.
            countdownSeconds = 0
            verifyOtpCode(otp)
        } else {
            otpBinding.tvErrorInfo.visibility = View.VISIBLE
            if (otp.isEmpty())
                otpBinding.tvErrorInfo.text = getString(R.string.please_enter_valid_otp)
            else otpBinding.tvErrorInfo.text = getString(R.string.wrong_otp)
            otpBinding.tvErrorInfo.shake()
            otpBinding.tvResendOtp.visibility = View.GONE

            otpBinding.tvRetryViaCall.visibility = View.GONE
            otpBinding.viewCallDivider.visibility = View.GONE
            // After two seconds the error text is hidden, and the resend actions return if the
            // countdown has already ended.
            Handler().postDelayed({ resetErrorState() }, 2000)
        }
    }

    private fun updateVerifyButton() {
        // Any non-empty text enables the button, including partial codes. Length is checked only
        // when verifyOtp runs.
        if (otpBinding.etOtp.text.toString().isNotEmpty()) {
            otpBinding.llVerifyOtp.setEnabledState(true)
        } else {
            otpBinding.llVerifyOtp.setEnabledState(false)
        }
    }
}
