/*
 * Runs a three-page login flow in a view pager: the entry page sits at index 0, the login page at
 * index 1 and OTP verification at index 2. On creation it may send a guest who clicked sign-up
 * back to the splash screen when creditsExhausted is set. Otherwise it takes org settings from
 * saved preferences or fetches them, builds the pager, and jumps to the page named by the
 * deeplink's level string. Fragment callbacks go back through navigateToLevel or finish the
 * activity, and OTP submissions go to a lazily built presenter.
 */
package co.valmera.app.ui.common.loginV2

import adapters.BatchDetailsPagerAdapter
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.truecaller.android.sdk.clients.VerificationCallback
import auth.AuthCallbackListener
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.splash.KSplashActivity
import com.truecaller.android.sdk.TrueProfile
import utils.AppConstants
import d9.ResourceStatus
import co.valmera.app.databinding.ActivityLoginBottomSheetBinding
import java.util.TimeZone
import c9.DeviceUtils
import jc.ViewUtils

class LoginBottomSheetActivity : BaseActivity(), EntryFragment.Listener, LoginFragment.Listener, OtpVerificationFragment.Listener,
    OtpVerificationFragment.OtpSubmitListener {

    private lateinit var binding: ActivityLoginBottomSheetBinding
    private lateinit var viewModel: LoginViewModel
    /**
     * Written only by the verification_only branch of navigateToLevel, which stores the deeplink's
     * entryPt value here after the delayed prefill runs. It stays null otherwise.
     */
    var savedCredentials: String? = null
        private set
    /**
     * Null until loadOrgSettings completes, and still null if the fetch ends in ERROR without
     * data. In that case setupViewPager falls back to default settings.
     */
    private var orgSettings: OrgSettingsResponse? = null

    companion object

    /**
     * Built on first use by an OTP or Truecaller callback, so viewModel must already be assigned
     * in onCreate by then.
     */
    val listener: OtpSubmitPresenter by lazy {
        OtpSubmitPresenter(this, viewModel, null)
    }

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        binding = ActivityLoginBottomSheetBinding.inflate(layoutInflater)
        setContentView(binding.root)
        getAppComponent().inject(this)
        // Must come after inject, because vmFactory is supplied by the injection.
        viewModel = ViewModelProvider(this, vmFactory).get(LoginViewModel::class.java)
        val savedOrgSettings = viewModel.preferences.getOrgSettingsResponse()
        // This check runs before the layout listeners and the pager are set up. The early return
        // below leaves the activity with neither of them.
        if (ViewUtils.isTrue(savedOrgSettings?.data?.creditsExhausted)) {
            if (viewModel.isGuestUser() && viewModel.isSignUpClicked()) {
                // The flag is cleared before the splash screen is launched, so a later visit does
                // not redirect again. The new task flags drop this activity from the back stack.
                viewModel.setSignUpClicked(false)
                startActivity(Intent(this, KSplashActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    putExtra("IS_SIGN_UP_CLICKED_GUEST_LOGIN", true)
                })
                return
            }
        }

        // The portrait lock is applied on every API level except 26.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        binding.closeButton.setOnClickListener(::onCloseClicked)
        binding.supportButton.setOnClickListener(::onSupportClicked)

        // Without a DEEPLINK_MODEL extra, the deeplink is null and setupViewPager opens at
        // level_1.
        loadOrgSettings(intent?.extras?.getParcelable("DEEPLINK_MODEL"))
    }

    fun loadOrgSettings(v: DeeplinkModel?) {
        viewModel.getSavedOrgSettings()?.also {
            Log.v(LoginBottomSheetActivity::class.java.simpleName, "OrgSettingsResponse found saved!!")
            orgSettings = it
            setupViewPager(v)
            // This is a non-local return out of loadOrgSettings, allowed because also is inline.
            // It skips the network fetch.
            return
        }

        Log.v(LoginBottomSheetActivity::class.java.simpleName, "OrgSettingsResponse not found saved. Making API call!!")

        val deviceId = DeviceUtils.getDeviceId(this)
        val timeZone = TimeZone.getDefault().id
        viewModel.fetchOrgSettings(deviceId, timeZone).observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> viewModel.loader.isLoading = true

                // An ERROR emission also builds the pager, possibly with null data. Each SUCCESS
                // or ERROR emission replaces the pager adapter.
                ResourceStatus.SUCCESS, ResourceStatus.ERROR -> {
                    viewModel.loader.isLoading = false
                    orgSettings = it.data
                    setupViewPager(v)
                }

                else -> {}
            }
        }
    }

    /**
     * The deeplink's four params map to the level, data1, entryPt and countryExt. For example,
     * paramOne "level_0" with paramThree "search_student_screen" opens the entry page and sets up
     * the OTP page for student linking with countryExt.
     */
    private fun setupViewPager(deeplink: DeeplinkModel?) {
        if (ViewUtils.isTrue(orgSettings?.data?.creditsExhausted)) {
            // When credits are exhausted, the stored username and password are blanked before any
            // page can read them.
            viewModel.preferences.setSavedUsername("")
            viewModel.preferences.setSavedPassword("")
        }
        val entryPoint = deeplink?.paramOne ?: "level_1"
        val data1 = deeplink?.paramTwo
        val entryPt = deeplink?.paramThree
        val countryExt = deeplink?.paramFour

        val bundle = Bundle().apply {
            putString("data1", data1)
            putString("entryPt", entryPt)
            putString("countryExt", countryExt)
        }

        // Page order is fixed here. navigateToLevel and getActiveFragment address pages by index,
        // so reordering these calls breaks them.
        val orderedData = BatchDetailsPagerAdapter(supportFragmentManager).apply {
            addFragment(EntryFragment())
            // If settings or their data are missing, the login page gets a settings object with
            // every listed flag set to NO and loginType 0.
            addFragment(LoginFragment.newInstance(orgSettings?.data ?: OrgSettingsResponse.OrgSettings().apply {
                toShowAlternateOption = AppConstants.FlagValue.NO.value
                guestLoginEnabled = AppConstants.FlagValue.NO.value
                isParentLoginAvailable = AppConstants.FlagValue.NO.value
                loginType = 0
                isRetryViaCallEnabled = AppConstants.FlagValue.NO.value
                isMobileVerificationRequired = AppConstants.FlagValue.NO.value
                deviceCountry = null
            }))

            // Only this entry point uses the link-student event and passes the country extension.
            // Every other entry point gets the login event with no country code. manualOtp
            // defaults to YES when settings lack it.
            if (entryPt == "search_student_screen") {
                addFragment(OtpVerificationFragment.newInstance(
                    manualOtp = orgSettings?.data?.isManualOTP ?: AppConstants.FlagValue.YES.value,
                    otpEventType = AppConstants.OtpEventType.LINK_STUDENT_EVENT,
                    countryCode = countryExt
                ))
            } else {
                addFragment(OtpVerificationFragment.newInstance(
                    manualOtp = orgSettings?.data?.isManualOTP ?: AppConstants.FlagValue.YES.value,
                    otpEventType = AppConstants.OtpEventType.LOGIN_EVENT,
                    countryCode = null
                ))
            }
        }

        binding.viewPager.adapter = orderedData

        navigateToLevel(entryPoint, bundle)
    }

    /**
     * A level string not listed below leaves the pager where it is. Most branches defer their
     * fragment calls by 200 ms and skip them if the activity is finishing.
     */
    fun navigateToLevel(level: String, bundle: Bundle) {
        when (level) {
            "level_0" -> {
                binding.viewPager.currentItem = 0
                // Delayed so the pager's fragments are attached first
                Handler().postDelayed({
                    if (!this.isFinishing) {
                        val currentFragment = (binding.viewPager.adapter as? BatchDetailsPagerAdapter)?.getItem(0)
                        if (currentFragment is EntryFragment) {
                            currentFragment.setLevelZeroEnabled(true)
                        }
                    }
                }, 200)
            }

            "level_1" -> {
                binding.viewPager.currentItem = 1
                // An explicit prefilled credential wins over the deeplink's data1. The navigation
                // flow defaults to 100, so onPrefilledCredential("x") passes (100, "x") to the
                // login page.
                val prefill = bundle.getString("param_prefilled_cred") ?: bundle.getString("data1")
                if (ViewUtils.isNotEmpty(prefill)) {
                    Handler().postDelayed({
                        if (!this.isFinishing) {
                            val currentFragment = (binding.viewPager.adapter as? BatchDetailsPagerAdapter)?.getItem(1)
                            if (currentFragment is LoginFragment) {
                                currentFragment.setNavigationArgs(Pair(bundle.getInt("param_navigation_flow", 100), prefill))
                            }
                        }
                    }, 200)
                }
            }

            "level_2" -> {
                // Unlike the other branches, the code is handed to the OTP page at once, without a
                // delay or finishing check.
                binding.viewPager.currentItem = 2
                val prefill = bundle.getString("received")
                if (ViewUtils.isNotEmpty(prefill)) {
                    val currentFragment = (binding.viewPager.adapter as? BatchDetailsPagerAdapter)?.getItem(2)
                    if (currentFragment is OtpVerificationFragment) {
                        currentFragment.setSmsCode(prefill)
                    }
                }
            }

            "verification_only" -> {
                // Switches the OTP page to manual mode and fills in data1. savedCredentials is
                // assigned only when data1 is non-empty.
                binding.viewPager.currentItem = 2
                val prefill = bundle.getString("data1")
                val entry = bundle.getString("entryPt")
                if (ViewUtils.isNotEmpty(prefill)) {
                    Handler().postDelayed({
                        if (!this.isFinishing) {
                            val currentFragment = (binding.viewPager.adapter as? BatchDetailsPagerAdapter)?.getItem(2)
                            if (currentFragment is OtpVerificationFragment) {
                                currentFragment.setManualOtp(true)
                                currentFragment.setSmsCode(prefill)
                            }
                            savedCredentials = entry
                        }
                    }, 200)
                }
            }

            "continue_with_prefilled" -> {
                // The OTP page is shown, but the login page also receives the prefill, with flow
                // 101 by default. The OTP page gets the same value in non-manual mode.
                binding.viewPager.currentItem = 2
                val prefill = bundle.getString("data1")
                if (ViewUtils.isNotEmpty(prefill)) {
                    Handler().postDelayed({
                        if (!this.isFinishing) {
                            val currentFragment = (binding.viewPager.adapter as? BatchDetailsPagerAdapter)?.getItem(1)
                            if (currentFragment is LoginFragment) {
                                currentFragment.setNavigationArgs(Pair(bundle.getInt("param_navigation_flow", 101), prefill))
                            }
                            val currentFragment2 = (binding.viewPager.adapter as? BatchDetailsPagerAdapter)?.getItem(2)
                            if (currentFragment2 is OtpVerificationFragment) {
                                currentFragment2.setManualOtp(false)
                                currentFragment2.setSmsCode(prefill)
                            }
                        }
                    }, 200)
                }
            }
        }
    }

    private fun onCloseClicked(view: View) {
        // When no LoginStep is active, for example before the pager exists, the close button does
        // nothing, unlike the back button.
        getActiveFragment()?.onCloseRequested()
    }

    private fun onSupportClicked(view: View) {
        hideKeyboard()
    }

    override fun onBackPressed() {
        // Back reaches the default behaviour only when the current page is not a LoginStep or the
        // lookup fails.
        val activeFragment = getActiveFragment()
        if (activeFragment != null) {
            activeFragment.onCloseRequested()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCloseRequested() {
        finish()
    }

    override fun onPrefilledCredential(credential: String?) {
        // A null credential yields an empty bundle, so level_1 finds no prefill and posts nothing.
        navigateToLevel("level_1", Bundle().apply { credential?.let { putString("param_prefilled_cred", it) } })
    }

    override fun onLevelOneWithBundle(bundle: Bundle) {
        navigateToLevel("level_1", bundle)
    }

    override fun onCredentialSelected(credential: String?) {
        onPrefilledCredential(credential)
    }

    override fun onLevelOneRequested() {
        navigateToLevel("level_1", Bundle())
    }

    override fun onCredentialsReceived(credentials: String) {
        navigateToLevel("level_2", Bundle().apply { putString("received", credentials) })
    }

    override fun onBackRequested() {
        // Calls the superclass directly, so the overridden onBackPressed does not route the
        // request back to the active step.
        super.onBackPressed()
    }

    override fun onTruecallerVerified(
        contactNo: String,
        otp: String,
        eventId: Int,
        batchId: Long,
        genericOTP: Boolean,
        profile: TrueProfile?,
        callback: VerificationCallback?
    ) {
        // The Truecaller profile and callback are not forwarded. Only the five remaining values
        // reach the presenter.
        listener.onTruecallerVerified(contactNo, otp, eventId, batchId, genericOTP)
    }

    override fun onOTPSubmit(contact: String, otp: String, otpMode: Int, sessionId: Long, manualOtp: Boolean,
                             userDetail: TrueProfile?, authCallbackListener: AuthCallbackListener?) =
        listener.onOTPSubmit(contact, otp, otpMode, sessionId, manualOtp, userDetail, authCallbackListener)

    /**
     * Closing the OTP screen returns to the login page, while the manual-OTP variant below
     * finishes the activity.
     */
    override fun closeOtpScreen() = onLevelOneRequested()

    override fun closeOtpScreenForManualOtp() = onCloseRequested()

    override fun openLogin(bundle: Bundle) = onLevelOneWithBundle(bundle)

    override fun onRetryLogin() = onLevelOneRequested()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A matching request that returns RESULT_OK opens the login page with flow 101. If
        // param_email_num is missing, nothing happens and super is not called.
        if (requestCode == 1378 && resultCode == Activity.RESULT_OK) {
            val selectedNumber = data?.getStringExtra("param_email_num")
            if (selectedNumber != null) {
                navigateToLevel("level_1", Bundle().apply {
                    putString("param_prefilled_cred", selectedNumber)
                    putInt("param_navigation_flow", 101)
                })
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Returns null when no adapter is set yet, when the current page does not implement LoginStep,
     * or when getItem throws.
     */
    fun getActiveFragment(): LoginStep? {
        try {
            return (binding.viewPager.adapter as? BatchDetailsPagerAdapter)?.getItem(binding.viewPager.currentItem) as? LoginStep
        } catch (e: Exception) {
            return null
        }
    }
}
