/*
 * Shows a payment's outcome in a bottom sheet, with one action button, both chosen from the status
 * string passed in. SUCCESS and PENDING each get their own message. Any other value, including the
 * empty default, shows the failure text. The button reads Retry only for the FAILURE value and
 * Okay otherwise. Tapping it tells the listener which case applied and then closes the sheet.
 */
package wallet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import co.valmera.app.databinding.SheetPaymentStatusBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import utils.AppConstants
import utils.PaymentIntents

/** A payment's outcome (pending, success or failure) with the action that fits it. */
class PaymentStatusBottomSheet(
    private val status: String = "",
    private val listener: PaymentIntents.StatusListener? = null
) : BottomSheetDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A sheet the system restores (after a rotation) has no status or listener, so it closes.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = SheetPaymentStatusBinding.inflate(inflater, container, false)
        binding.tvStatus.text = getString(
            when (status) {
                AppConstants.PaymentStatus.SUCCESS.value -> R.string.payment_successful
                AppConstants.PaymentStatus.PENDING.value -> R.string.payment_pending
                else -> R.string.payment_failed
            }
        )
        binding.btnAction.text = getString(if (status == AppConstants.PaymentStatus.FAILURE.value) R.string.retry else R.string.okay)
        binding.btnAction.setOnClickListener {
            // An unrecognised status shows the failure text but does not match FAILURE, so it gets
            // Okay and onClose, as PENDING does. With a null listener, the tap only dismisses the
            // sheet.
            when (status) {
                AppConstants.PaymentStatus.FAILURE.value -> listener?.onRetry()
                AppConstants.PaymentStatus.SUCCESS.value -> listener?.onSuccess()
                else -> listener?.onClose()
            }
            dismiss()
        }
        return binding.root
    }
}
