/*
 * A dialog that tells the user the class time is over and closes on OK. newInstance puts the
 * session id in the fragment's arguments, setActionListener keeps the screen's listener, and
 * getDialogTag gives the tag the dialog is shown under, so callers can find it again by that tag.
 */
package v8

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import co.valmera.app.R
import co.valmera.app.databinding.DialogLiveClassEndBinding

/** Tells the live room's user that the session's class time is over; OK closes it. */
class LiveClassEndDialog : DialogFragment() {
    /**
     * A plain field, so it is not saved with the fragment. A dialog the system recreates has no
     * listener until setActionListener is called again.
     */
    private var actionListener: ActionListener? = null

    /** Implemented by the screen that shows the dialog. */
    interface ActionListener

    fun setActionListener(listener: ActionListener) {
        actionListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = DialogLiveClassEndBinding.inflate(inflater, container, false)
        binding.tvClassEndMessage.text = getString(R.string.class_time_over_message)
        binding.btnClassEndOk.setOnClickListener { dismiss() }
        return binding.root
    }

    companion object {
        private const val ARG_SESSION_ID = "session_id"
        private const val DIALOG_TAG = "LiveClassEndDialog"

        @JvmStatic
        fun newInstance(sessionId: Int) = LiveClassEndDialog().apply {
            // The id goes in the arguments bundle, which the fragment manager keeps when the
            // dialog is recreated, unlike a constructor argument.
            arguments = Bundle().apply { putInt(ARG_SESSION_ID, sessionId) }
        }

        @JvmStatic
        fun getDialogTag() = DIALOG_TAG
    }
}
