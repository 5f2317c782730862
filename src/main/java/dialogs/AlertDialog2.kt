package dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import co.valmera.app.databinding.DialogAlert2Binding

/**
 * The app's message dialog: an icon, a title, a message, a main button and an optional second
 * one. The listener hears which button closed it, with the dialog's id.
 */
class AlertDialog2 @JvmOverloads constructor(
    context: Context,
    private val dialogId: Int,
    private val iconRes: Int,
    private val title: String,
    private val message: String,
    private val positiveText: String,
    private val listener: ConfirmDialogListener?,
    private val showNegative: Boolean = false,
    private val negativeText: String = "",
    private val isCancelable: Boolean = true
) : Dialog(context) {

    interface ConfirmDialogListener {
        fun onConfirm(dialogId: Int)
        fun onCancel(dialogId: Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val binding = DialogAlert2Binding.inflate(layoutInflater)
        setContentView(binding.root)
        setCancelable(isCancelable)
        binding.ivIcon.setImageResource(iconRes)
        binding.tvTitle.text = title
        binding.tvTitle.visibility = if (title.isEmpty()) View.GONE else View.VISIBLE
        binding.tvMessage.text = message
        binding.btnPositive.text = positiveText
        binding.btnPositive.setOnClickListener {
            dismiss()
            listener?.onConfirm(dialogId)
        }
        binding.btnNegative.visibility = if (showNegative) View.VISIBLE else View.GONE
        binding.btnNegative.text = negativeText
        binding.btnNegative.setOnClickListener {
            dismiss()
            listener?.onCancel(dialogId)
        }
    }
}
