/*
 * Shows a dialog the user cannot dismiss, with a status line and an optional second line. Texts
 * arrive in the arguments through newInstance and may be replaced later by updateMessage. Both
 * paths store them in fields, and showTexts copies the fields into the views whenever a view
 * exists.
 */
package sessiondialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import co.valmera.app.databinding.DialogDisconnectBinding

/**
 * Shows the live session's connection status (connecting, disconnecting) with a line under it
 * telling the user what to do meanwhile; the room updates the texts while it stays open.
 */
class DisconnectDialogFragment : DialogFragment() {
    private var binding: DialogDisconnectBinding? = null
    private var message: String? = null
    private var cta: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside taps do not close it, so the caller must dismiss it.
        isCancelable = false
        // A text already set by updateMessage before onCreate wins over the arguments.
        message = message ?: requireArguments().getString(ARG_MESSAGE)
        cta = cta ?: requireArguments().getString(ARG_CTA)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = DialogDisconnectBinding.inflate(inflater, container, false)
        this.binding = binding
        showTexts()
        return binding.root
    }

    /** Replaces the status and the line under it, now or when the dialog's view is made. */
    fun updateMessage(message: String?, cta: String?) {
        this.message = message
        this.cta = cta
        showTexts()
    }

    private fun showTexts() {
        binding?.run {
            tvDisconnectMessage.text = message
            tvDisconnectCta.text = cta
            // A null or empty second line hides its view, so only the status shows.
            tvDisconnectCta.visibility = if (cta.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }

    override fun onDestroyView() {
        // After this, updateMessage only stores the texts, and the next onCreateView shows them.
        binding = null
        super.onDestroyView()
    }

    companion object {
        private const val ARG_MESSAGE = "message"
        private const val ARG_CTA = "cta"

        @JvmStatic
        fun newInstance(message: String?, cta: String?) = DisconnectDialogFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_MESSAGE, message)
                putString(ARG_CTA, cta)
            }
        }
    }
}
