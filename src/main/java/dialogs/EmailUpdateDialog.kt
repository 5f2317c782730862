/*
 * Fills its views from the constructor values in onCreate and reports each button press to the
 * callback, passing the request code as dialogId so one callback can tell dialogs apart. Java
 * callers must pass every argument, as no overloads are generated for the defaults.
 */
package dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import co.valmera.app.databinding.DialogEmailUpdateBinding

/**
 * Asks before a profile's email is changed: an icon, a title, a message, a note on where the email
 * is used, a confirm button and (unless told not to) a cancel button.
 */
class EmailUpdateDialog(
    context: Context,
    private val requestCode: Int,
    private val drawableResID: Int,
    private val title: String,
    private val alertMessage: String,
    private val confirmBtnText: String,
    private val callback: EmailUpdateDialogListener?,
    private val showCancel: Boolean = true,
    private val cancelBtnText: String = "",
    private val isCancelable: Boolean = true,
    private val note: String = ""
) : Dialog(context) {

    interface EmailUpdateDialogListener {
        fun onConfirm(dialogId: Int)
        fun onCancel(dialogId: Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, since features cannot be requested once content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val binding = DialogEmailUpdateBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A cancel by back press calls neither callback, as no cancel listener is set.
        setCancelable(isCancelable)
        binding.ivIcon.setImageResource(drawableResID)
        binding.tvTitle.text = title
        binding.tvMessage.text = alertMessage
        binding.tvNote.text = note
        // An empty note, the default, hides the note view; the title has no such check and shows
        // even when empty.
        binding.tvNote.visibility = if (note.isEmpty()) View.GONE else View.VISIBLE
        binding.btnPositive.text = confirmBtnText
        binding.btnPositive.setOnClickListener {
            dismiss()
            callback?.onConfirm(requestCode)
        }
        binding.btnNegative.visibility = if (showCancel) View.VISIBLE else View.GONE
        // An empty cancelBtnText keeps the layout's own label.
        if (cancelBtnText.isNotEmpty()) binding.btnNegative.text = cancelBtnText
        binding.btnNegative.setOnClickListener {
            dismiss()
            callback?.onCancel(requestCode)
        }
    }
}
