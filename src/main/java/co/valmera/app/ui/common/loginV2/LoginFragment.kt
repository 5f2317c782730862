/*
 * Collects a mobile number or email, checks its form locally, and hands an accepted value to the
 * host through Listener. The organisation settings travel as a JSON string in the arguments:
 * newInstance writes them with Gson, and setupViews reads them back to choose the heading text. A
 * contact chosen elsewhere can arrive through setNavigationArgs before or after the view exists.
 * It is kept in pendingArgs and applied again in setupViews, so the order of the two calls does
 * not matter.
 */
package co.valmera.app.ui.common.loginV2

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.databinding.FragmentLoginBinding
import com.truecaller.android.sdk.TrueProfile
import com.truecaller.android.sdk.clients.VerificationCallback
import d9.BaseFragment
import extensions.isEmail

/**
 * The sheet's login page: the user's mobile number or email, checked, then handed on for the OTP.
 */
class LoginFragment : BaseFragment(), LoginStep {

    interface Listener {
        fun onBackRequested()
        fun onLevelOneWithBundle(bundle: Bundle)
        fun onCredentialsReceived(credentials: String)
        fun onPrefilledCredential(credential: String?)
        fun onTruecallerVerified(
            contactNo: String, otp: String, eventId: Int, batchId: Long, genericOTP: Boolean,
            profile: TrueProfile?, callback: VerificationCallback?
        )
    }

    companion object {
        fun newInstance(orgSettings: OrgSettingsResponse.OrgSettings) = LoginFragment().apply {
            // Stored under the ORG_SETTINGS key, which setupViews parses back into the same model
            // class.
            arguments = Bundle().apply { putString("ORG_SETTINGS", com.google.gson.Gson().toJson(orgSettings)) }
        }
    }

    private var listener: Listener? = null
    /**
     * Nullable, so a setNavigationArgs call made before inflation only records pendingArgs and
     * touches no view.
     */
    private var binding: FragmentLoginBinding? = null
    private var pendingArgs: Pair<Int, String?>? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? Listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentLoginBinding.inflate(inflater, container, false)
        setupViews(binding!!.root)
        return binding!!.root
    }

    override fun setupViews(view: View?) {
        // Without arguments, Gson is given a null string and yields null, and the heading then
        // falls back to the default login text, as it does when loginText is null.
        val settings = com.google.gson.Gson().fromJson(arguments?.getString("ORG_SETTINGS"), OrgSettingsResponse.OrgSettings::class.java)
        binding?.tvLoginText?.text = settings?.loginText ?: getString(R.string.login_with_mobile_or_email)
        binding?.btContinue?.setOnClickListener { onContinue() }
        // Puts a contact recorded before the view existed into the freshly inflated field.
        pendingArgs?.let { setNavigationArgs(it) }
    }

    private fun onContinue() {
        val credential = binding!!.etCredential.text.toString().trim()
        // Accepts anything isEmail accepts, or a string of 10 to 13 digits and nothing else,
        // matched against the whole trimmed text. For example, 9876543210 passes, while
        // +919876543210 fails on the plus sign.
        if (credential.isEmail() || credential.matches(Regex("\\d{10,13}"))) {
            binding!!.etCredential.error = null
            hideKeyboard()
            listener?.onCredentialsReceived(credential)
        } else {
            binding!!.etCredential.error = getString(R.string.please_enter_valid_mobile_or_email)
        }
    }

    /** Fills in a contact the user chose elsewhere (navigation flow, contact). */
    fun setNavigationArgs(args: Pair<Int, String?>) {
        // Kept even when the view already exists, so a recreated view shows the same contact
        // again.
        pendingArgs = args
        binding?.etCredential?.setText(args.second)
    }

    override fun onCloseRequested() {
        listener?.onBackRequested()
    }
}
