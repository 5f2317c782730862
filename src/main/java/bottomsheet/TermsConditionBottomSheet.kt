/*
 * Asks the user to accept the terms before a bank-detail change. The Agree button follows the
 * check box on every change. Pressing it closes this sheet and asks the listener to show the code
 * check.
 */
package bottomsheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.databinding.BottomSheetTermsConditionBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import editprofile.EditUserProfileView

/** The terms of changing bank details; agreeing goes on to the code that confirms the change. */
class TermsConditionBottomSheet(
    private val vmFactory: ViewModelProvider.Factory,
    private val listener: EditUserProfileView
) : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BottomSheetTermsConditionBinding.inflate(inflater, container, false)
        // Only later changes are followed; the button's first state comes from the layout.
        binding.cbAgree.setOnCheckedChangeListener { _, checked -> binding.btnAgree.isEnabled = checked }
        binding.btnAgree.setOnClickListener {
            dismiss()
            listener.showOtpVerification()
        }
        return binding.root
    }
}
