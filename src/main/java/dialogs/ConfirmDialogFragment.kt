/*
 * Stores its texts and a tablet flag in the arguments through build, fills its views in
 * onCreateView and sizes its window in onStart. Each button calls the listener's notify method, so
 * all four callbacks of that button run. The listener is kept only in a field, so it must be set
 * again after recreation or the buttons do nothing.
 */
package dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import co.valmera.app.databinding.DialogConfirmFragmentBinding

/**
 * Asks the live room's user to confirm: a title, an optional message, a left (negative) and a
 * right (positive) button. The buttons only report to the listener; the listener dismisses.
 */
class ConfirmDialogFragment : DialogFragment() {
    private var listener: dialoglisteners.ConfirmDialogListener? = null
    private var binding: DialogConfirmFragmentBinding? = null

    /** The listener of a dialog that only needs the right button. */
    interface ConfirmDialogListener : dialoglisteners.ConfirmDialogListener

    fun setListener(listener: dialoglisteners.ConfirmDialogListener) {
        this.listener = listener
    }

    /**
     * Another name for setListener.
     */
    fun setConfirmListener(listener: dialoglisteners.ConfirmDialogListener) {
        setListener(listener)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val binding = DialogConfirmFragmentBinding.inflate(inflater, container, false)
        this.binding = binding
        // getString returns null for a text that was never set, which leaves that view empty.
        binding.tvConfirmTitle.text = args.getString(ARG_TITLE)
        val message = args.getString(ARG_MESSAGE)
        binding.tvConfirmMessage.text = message
        // isNullOrEmpty covers a missing argument as well as empty text and hides the message view
        // in both cases.
        binding.tvConfirmMessage.visibility = if (message.isNullOrEmpty()) View.GONE else View.VISIBLE
        binding.btnConfirmLeft.text = args.getString(ARG_NEGATIVE)
        binding.btnConfirmRight.text = args.getString(ARG_POSITIVE)
        binding.btnConfirmLeft.setOnClickListener { listener?.notifyLeftButton() }
        binding.btnConfirmRight.setOnClickListener { listener?.notifyRightButton() }
        return binding.root
    }

    /**
     * Set here, once the dialog is shown, so this size replaces the one its theme gave the window.
     */
    override fun onStart() {
        super.onStart()
        // The tablet form takes most of the screen's width; the phone form spans it.
        val width = if (requireArguments().getBoolean(ARG_TABLET)) {
            (resources.displayMetrics.widthPixels * TABLET_WIDTH_RATIO).toInt()
        } else {
            WindowManager.LayoutParams.MATCH_PARENT
        }
        dialog?.window?.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    override fun onDestroyView() {
        // Releases the views so the fragment does not hold them after its view is gone; the click
        // handlers never read binding.
        binding = null
        super.onDestroyView()
    }

    companion object {
        const val TAG = "ConfirmDialogFragment"
        private const val ARG_NEGATIVE = "negative"
        private const val ARG_POSITIVE = "positive"
        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"
        private const val ARG_TABLET = "tablet"
        private const val TABLET_WIDTH_RATIO = 0.6f

        @JvmStatic
        fun newInstance(negativeText: String?, positiveText: String?, title: String?, message: String?) =
            create(negativeText, positiveText, title, message)

        @JvmStatic
        fun create(negativeText: String?, positiveText: String?, title: String?, message: String?) =
            build(negativeText, positiveText, title, message, false)

        /**
         * Internal, so only this module, as ConfirmDialogFactory does, can ask for the tablet
         * form.
         */
        internal fun build(negativeText: String?, positiveText: String?, title: String?, message: String?,
                           isTablet: Boolean) = ConfirmDialogFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_NEGATIVE, negativeText)
                putString(ARG_POSITIVE, positiveText)
                putString(ARG_TITLE, title)
                putString(ARG_MESSAGE, message)
                putBoolean(ARG_TABLET, isTablet)
            }
        }
    }
}
