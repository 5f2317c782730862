/*
 * Builds a one-field text prompt from arguments that newInstance packs into a Bundle, and reports
 * the typed text through whichever listener was set. onCreateDialog reads the arguments, builds an
 * EditText and keeps it in input, so setInputText can change the shown text while the dialog is
 * up. onDestroyView drops that reference. Text set through setInputText wins over the text
 * argument when the field is built. Both buttons pass the field's current text to the listener.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import dialoglisteners.InputDialogListener

/** Asks for a text: a title, a text field with a hint, a negative and a positive button. */
class InputDialogFragment : DialogFragment() {
    /**
     * Kept only in this field, not in the arguments; when it is null, button taps reach no one.
     */
    private var listener: InputDialogListener? = null
    private var inputText: String? = null
    private var input: EditText? = null

    fun setListener(listener: InputDialogListener) {
        this.listener = listener
    }

    /** Sets the text the field shows, now or when the dialog next opens. */
    fun setInputText(text: String?) {
        inputText = text
        // Before onCreateDialog or after onDestroyView, input is null, and only inputText keeps
        // the value for the next build.
        input?.setText(text)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val field = EditText(requireContext()).apply {
            hint = args.getString(ARG_HINT)
            // The multiline flag is inverted here: false, which is also the default when the key
            // is missing, gives a single-line field.
            isSingleLine = !args.getBoolean(ARG_MULTILINE)
            // inputText takes precedence, so a value set through setInputText survives over the
            // initial text argument; if both are null, the field starts empty.
            setText(inputText ?: args.getString(ARG_TEXT))
        }
        input = field
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString(ARG_TITLE))
            .setView(field)
            .setNegativeButton(args.getString(ARG_NEGATIVE)) { _, _ -> listener?.onNegativeClick(field.text.toString()) }
            .setPositiveButton(args.getString(ARG_POSITIVE)) { _, _ -> listener?.onPositiveClick(field.text.toString()) }
            .create()
    }

    override fun onDestroyView() {
        // Cleared so a later setInputText does not write into a field whose view is gone.
        input = null
        super.onDestroyView()
    }

    companion object {
        const val TAG = "InputDialogFragment"
        private const val ARG_TITLE = "title"
        private const val ARG_NEGATIVE = "negative"
        private const val ARG_POSITIVE = "positive"
        private const val ARG_HINT = "hint"
        private const val ARG_MULTILINE = "multiline"
        private const val ARG_TEXT = "text"

        @JvmStatic
        fun newInstance(title: String?, negativeText: String?, positiveText: String?, hint: String?,
                        isMultiline: Boolean, text: String?) = InputDialogFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_TITLE, title)
                putString(ARG_NEGATIVE, negativeText)
                putString(ARG_POSITIVE, positiveText)
                putString(ARG_HINT, hint)
                putBoolean(ARG_MULTILINE, isMultiline)
                putString(ARG_TEXT, text)
            }
        }
    }
}
