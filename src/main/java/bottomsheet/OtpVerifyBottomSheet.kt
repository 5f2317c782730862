/*
 * Shows where a profile-change code went, sends the code when first created, and verifies what the
 * user types through ProfileOtpViewModel. A success from the ViewModel closes the sheet and calls
 * onProfileUpdated on the listener. An error shows as a toast and leaves the sheet open. Resend
 * closes the sheet and leaves sending again to the listener.
 */
package bottomsheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.databinding.BottomSheetProfileOtpBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import editprofile.EditUserProfileView

/**
 * Confirms a profile change with a code sent to the new email, or to the user's mobile when no
 * email is given. Once the code is right the listener hears onProfileUpdated.
 */
class OtpVerifyBottomSheet(
    private val vmFactory: ViewModelProvider.Factory,
    private val email: String?,
    private val listener: EditUserProfileView,
    private val updateType: String,
    private val mobile: String? = null,
    private val editedValues: HashMap<String, String>? = null
) : BottomSheetDialogFragment() {

    private lateinit var binding: BottomSheetProfileOtpBinding
    /**
     * Lazy, so the ViewModel is fetched on first use, after the fragment is attached.
     */
    private val viewModel by lazy { ViewModelProvider(this, vmFactory)[ProfileOtpViewModel::class.java] }
    /**
     * With neither email nor mobile the contact is empty text.
     */
    private val contact get() = email ?: mobile.orEmpty()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = BottomSheetProfileOtpBinding.inflate(inflater, container, false)
        binding.tvMessage.text = getString(R.string.enter_the_code_sent_to_x, contact)
        binding.btnVerify.setOnClickListener {
            viewModel.verifyOtp(contact, binding.etOtp.text.toString(), updateType, email, editedValues)
        }
        binding.tvResend.setOnClickListener {
            dismiss()
            listener.resendEmailOtp()
        }
        viewModel.getVerified().observe(viewLifecycleOwner) {
            dismiss()
            listener.onProfileUpdated()
        }
        viewModel.getError().observe(viewLifecycleOwner) {
            Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show()
        }
        // Only on a fresh start: a recreated sheet keeps its ViewModel and so does not send a
        // second code.
        if (savedInstanceState == null) viewModel.sendOtp(contact)
        return binding.root
    }
}
