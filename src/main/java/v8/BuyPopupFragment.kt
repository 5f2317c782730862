/*
 * A dialog shown to a student who lacks the course. Its leave button dismisses the dialog, then
 * asks the hosting activity to finish the live session, but only when that activity implements
 * ActionListener.
 */
package v8

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import co.valmera.app.databinding.DialogBuyPopupBinding

/**
 * Tells a student without the course that the live class needs it; leaving asks the hosting
 * screen (its [ActionListener]) to finish the session.
 */
class BuyPopupFragment : DialogFragment() {

    interface ActionListener {
        fun onFinishLiveSessionFromBuyPopup()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = DialogBuyPopupBinding.inflate(inflater, container, false)
        // The dialog is dismissed first. An activity that does not implement ActionListener makes
        // the as? cast null, so the tap only closes the dialog.
        binding.btnBuyPopupLeave.setOnClickListener {
            dismiss()
            (activity as? ActionListener)?.onFinishLiveSessionFromBuyPopup()
        }
        return binding.root
    }
}
