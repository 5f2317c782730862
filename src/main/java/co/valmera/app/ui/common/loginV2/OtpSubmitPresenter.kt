/*
 * Connects the OTP page to LoginViewModel.verifyOtp and acts on the answer on behalf of
 * LoginBottomSheetActivity. Each submission observes a fresh LiveData with the activity as
 * lifecycle owner, so the observer stops when the activity is destroyed. The success cases are
 * checked in order: a token first, then the new-user flag, then the fallback toast. For sign-up,
 * the login type is 1 when the contact contains "@" and 0 otherwise, and the country code falls
 * back to "91" when no settings are cached.
 */
package co.valmera.app.ui.common.loginV2

import android.content.Intent
import auth.AuthCallbackListener
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.ui.common.signup.SignUpActivityV2
import co.valmera.app.R
import com.truecaller.android.sdk.TrueProfile
import d9.ResourceStatus
import errors.ApiError

/**
 * Submits the OTP the user typed: a known user is signed in and goes on to the landing, which
 * opens their home; a contact with no account goes on to sign up; a wrong code shows the server's
 * message.
 */
class OtpSubmitPresenter(
    private val activity: LoginBottomSheetActivity,
    private val viewModel: LoginViewModel,
    private val authCallbackListener: AuthCallbackListener?
) : OtpVerificationFragment.OtpSubmitListener {

    override fun onOTPSubmit(
        contact: String,
        otp: String,
        otpMode: Int,
        sessionId: Long,
        manualOtp: Boolean,
        userDetail: TrueProfile?,
        authCallbackListener: AuthCallbackListener?
    ) {
        // Loading states reach the empty else branch; only success and error change the screen.
        viewModel.verifyOtp(contact, otp, sessionId, otpMode).observe(activity) {
            when (it.status) {
                ResourceStatus.SUCCESS -> {
                    // The view model has already stored the session for an answer with a token, so
                    // the landing's fresh task finds the user logged in and routes them to their
                    // home.
                    if (it.data?.data?.token != null) {
                        activity.startActivity(LoginLandingActivity.createFreshIntent(activity))
                        activity.finish()
                    } else if (it.data?.isNewUser == 1) {
                        // A contact with no account goes on to sign up, with the OTP it just proved.
                        activity.startActivityForResult(Intent(activity, SignUpActivityV2::class.java)
                            .putExtra("param_mobile_number_or_email", contact)
                            .putExtra("param_details", UserBaseModel())
                            .putExtra("param_country_code", viewModel.getSavedOrgSettings()?.data?.countryISO ?: "91")
                            .putExtra("param_login_type", if (contact.contains("@")) 1 else 0)
                            .putExtra("param_parent_login_available", viewModel.getSavedOrgSettings()?.data?.isParentLoginAvailable ?: 0)
                            .putExtra("param_otp_token", otp)
                            .putExtra("param_session_id", sessionId), 1378)
                    } else {
                        // Reached on success with neither a token nor isNewUser equal to 1, for
                        // instance isNewUser 0 with no token.
                        activity.showToastRes(R.string.no_account_for_contact)
                    }
                }
                // The message comes from the ApiError the view model wraps; any other error type
                // gives onError a null message.
                ResourceStatus.ERROR -> activity.onError((it.error as? ApiError)?.getRetrofitException()?.getErrorMessage())
                else -> {}
            }
        }
    }

    /** A number verified by another app signs in like a typed OTP. */
    fun onTruecallerVerified(contactNo: String, otp: String, eventId: Int, batchId: Long, genericOTP: Boolean) {
        // Sends the verified contact and code with OTP mode 0, so the answer goes through the same
        // branches as a typed code.
        onOTPSubmit(contact = contactNo, otp = otp, otpMode = 0)
    }
}
