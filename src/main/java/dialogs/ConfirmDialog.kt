/*
 * Keeps the four texts in the fragment's arguments so they survive recreation and builds an
 * AlertDialog from them in onCreateDialog. The listener lives only in a field set through
 * setListener, so a recreated dialog's buttons just close it.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import dialoglisteners.ConfirmDialogListener

/** Asks to confirm an action: a title, a message, a negative and a positive button. */
class ConfirmDialog : DialogFragment() {
    private var listener: ConfirmDialogListener? = null

    fun setListener(listener: ConfirmDialogListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if the fragment was made without newInstance's arguments.
        val args = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString(ARG_TITLE))
            .setMessage(args.getString(ARG_MESSAGE))
            .setNegativeButton(args.getString(ARG_NEGATIVE)) { _, _ -> listener?.onNegativeClick() }
            .setPositiveButton(args.getString(ARG_POSITIVE)) { _, _ -> listener?.onPositiveClick() }
            .create()
    }

    companion object {
        const val TAG = "ConfirmDialog"
        private const val ARG_NEGATIVE = "negative"
        private const val ARG_POSITIVE = "positive"
        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"

        @JvmStatic
        fun newInstance(negativeText: String?, positiveText: String?, title: String?, message: String?) = ConfirmDialog().apply {
            arguments = Bundle().apply {
                putString(ARG_NEGATIVE, negativeText)
                putString(ARG_POSITIVE, positiveText)
                putString(ARG_TITLE, title)
                putString(ARG_MESSAGE, message)
            }
        }
    }
}
